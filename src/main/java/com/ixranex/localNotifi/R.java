package com.ixranex.localNotifi;

public final class R
{
    private R()
    {
    }

    public static final class style
    {
        public static int Theme_Transparent = 2131689748;

        private style()
        {

        }
    }
}
