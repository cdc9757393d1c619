package org.calvanix.autodonotdisturb;

public final class BuildConfig
{
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.calvanix.autodonotdisturb";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 162;
    public static final String VERSION_NAME = "2.2.13 release build";
}
