/*
 * Supplies the agent's class-name transformer, returning the original name from ProguardMapper or
 * the given name when unknown.
 */
package com.torrenex.server.transform;

import com.torrenex.agent.ClassTransformer;
import com.torrenex.common.Plugin;

@Plugin
public class ServerClassTransformer implements ClassTransformer
{

    @Override
    public String transform(String className) throws Exception
    {
        return ProguardMapper.mapClassName(className);
    }

}
