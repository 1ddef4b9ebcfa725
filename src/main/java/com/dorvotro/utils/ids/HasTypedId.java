package com.dorvotro.utils.ids;

// object classes that are identifiable should implement this interface
public interface HasTypedId <T_TypedId extends AbstractTypedId> {


    /* ---- REQUIRED METHODS ---- */

    T_TypedId typedId();




}
