/*
 * Pairs an emit type with an optional debug flag. The constructor properties let bean-aware tools
 * fill both; the no-argument constructor leaves both null.
 */
package com.lorravik.ipgen.ip.data;

import java.beans.ConstructorProperties;

public class EmitInput
{
    private EmitType emitType;
    private Boolean isDbg;
    public EmitType getEmitType()
    {
        return emitType;
    }
    public Boolean getIsDbg()
    {
        return isDbg;
    }
    @ConstructorProperties( { "emitType", "isDbg" } ) 
    public EmitInput(EmitType emitType, Boolean isDbg)
    {
        this.emitType = emitType;
        this.isDbg = isDbg;
    }
    public EmitInput() {}
}
