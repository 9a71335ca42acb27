/*
 * Supplies the agent's method-name transformer, delegating to ProguardMapper.mapMethodName, which
 * restores a name only when class, name and descriptor all match.
 */
package com.torrenex.server.transform;

import com.torrenex.agent.MethodTransformer;
import com.torrenex.common.Plugin;

@Plugin
public class ServerMethodTransformer implements MethodTransformer
{

    @Override
    public String transformMethod(String className, String methodName, String methodDescription) throws Exception
    {
        return ProguardMapper.mapMethodName(className, methodName, methodDescription);
    }

}
