package com.dorvotro.utils.ids;

public abstract class AbstractTypedId {


    /* ---- CONSTRUCTORS ---- */

    private final String mRaw;
    public AbstractTypedId(final String value) {
      // A null value is stored as "", so raw() never returns null and equals, hashCode and toInt
      // never see null.
      mRaw = (value == null) ? "" : value;
    }


    /* ---- REQUIRED METHODS ---- */

    // access to the wrapped value
    public String raw() {
        return mRaw;
    }


    /* ---- HELPER METHODS ---- */

    public int toInt() {
        return BzidUtils.parse(raw());
    }


    /* ---- OVERRIDDEN METHODS ---- */

    @Override
    public String toString() {
        return raw();
    }

    @Override
    public boolean equals(final Object o) {
        // Exact class match: two different id subclasses wrapping the same string are not equal.
        if (o == null || o.getClass() != getClass()) {
          return false;
        }
        final AbstractTypedId other = (AbstractTypedId)o;
        return raw() .equals( other.raw() );
    }

    @Override
    public int hashCode() {
        return raw().hashCode();
    }

    // returns the size of the underlying string in bytes
    public int sizeof() {
        return raw().getBytes().length;
    }


}
