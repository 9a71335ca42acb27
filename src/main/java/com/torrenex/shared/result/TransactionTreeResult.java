/*
 * Returns one transaction tree as a REST result, tagged with a Kind that says which view it holds:
 * call tree, hot spots or overdue.
 */
package com.torrenex.shared.result;

import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.shared.result.base.ApiResult;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "transactionTree")
public class TransactionTreeResult extends ApiResult {
	public enum Kind {
		CALL_TREE, HOT_SPOTS, OVERDUE
	}

	private Kind kind;
	private TransactionTree tree;

	TransactionTreeResult() {
	}

	public TransactionTreeResult(Kind kind, TransactionTree tree) {
		this.kind = kind;
		this.tree = tree;
	}
}
