/*
 * Records a transponder read together with the time the Scan was created.
 */
package com.bellavex.v8msdk;

import java.util.Date;

public class Scan {
    public Transponder          xpdr            = null;
                public Date     date            = new Date();
}
