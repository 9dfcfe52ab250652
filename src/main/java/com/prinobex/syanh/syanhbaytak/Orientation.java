/*
 * Two values naming either a vertical or a horizontal direction.
 */
package com.prinobex.syanh.syanhbaytak;

public enum Orientation {
    VERTICAL, HORIZONTAL
}
