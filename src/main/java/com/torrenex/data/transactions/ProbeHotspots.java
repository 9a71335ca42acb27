package com.torrenex.data.transactions;

public class ProbeHotspots {
}
