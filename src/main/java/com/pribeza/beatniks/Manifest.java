package com.pribeza.beatniks;

/* Wrapper class for C2DM permissions */
public final class Manifest 
{
	public static final class permission 
    {
        /**
         * Prefixed with the package name so the permission name stays unique to this app.
         */
        public static final String C2D_MESSAGE = "com.pribeza.beatniks.permission.C2D_MESSAGE";
    }
}
