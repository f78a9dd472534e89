package com.welberel.biosol;

public enum TemplateFormat {
    WelberelInternal,
    /**
     * The NK-FP5 (404) format.
     */
    NKFP5,

    /**
     * The NKSDK format.
     */
    NKSDK,

    /**
     * The ZK format.
     */
    ZK,

    /**
     * The ANSI378_2004 format.
     */
    ANSI378_2004,

    /**
     * The ISO/IEC 19794-2:2005 format.
     */
    ISO19794_2005,

    /**
     * The Griaule format.
     */
    Griaule,

    /**
     * The Anviz format.
     */
    Anviz;

    /**
     * OBSOLETE
     */
    @Deprecated
    public static final TemplateFormat WelberelOld = WelberelInternal;

    /**
     * OBSOLETE
     */
    @Deprecated
    public static final TemplateFormat Welberel = NKSDK;

    @Override
    public String toString()
    {
        // WelberelInternal and NKFP5 return labels that differ from their constant names, so
        // display text cannot be parsed back with valueOf.
        switch (this)
        {
            case WelberelInternal:
                return "Old NKSDK";
            case NKFP5:
                return "NK-FP5 (404)";
            case NKSDK:
                return "NKSDK";

            case ANSI378_2004:
                return "ANSI INCITS 378-2004";
            case ISO19794_2005:
                return "ISO/IEC 19794-2:2005";
        }
        // Formats without a case here, such as ZK, Griaule and Anviz, fall back to the constant
        // name.
        return super.toString();
    }
}
