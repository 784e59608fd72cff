/*
 * Maps USB vendor and product ids of earphones to support and model-group answers, and
 * PhoneModelTable uses the group to choose its list of phone models.
 */
package com.samsung.android.app.earphonetypec.common;

public class EarphoneModelTable {

    /**
     * Support needs both ids to match: product 257 needs vendor 48727, and every other listed
     * product needs USBC_EARPHONE_VENDER_ID, so product 41041 with vendor 0x04e8 gives true but
     * with vendor 48727 gives false.
     */
    public static boolean isSupportedDevice(int vendorId, int productId) {
        switch (productId) {
            case 257:
                if (vendorId == 48727) {
                    return true;
                }
                break;
            case 41039:
            case 41044:
            case 41047:
            case 41049:
            case 41051:
            case 41054:
            case 41055:
            case 41059:
                if (vendorId == USBC_EARPHONE_VENDER_ID) {
                    return true;
                }
                break;
            case 41041:
                if (vendorId == USBC_EARPHONE_VENDER_ID) {
                    return true;
                }
                break;
            case 41057:
                if (vendorId == USBC_EARPHONE_VENDER_ID) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Uses the product id only, so 257 lands in group 0 even though isSupportedDevice pairs it
     * with a different vendor id than the other group-0 products.
     */
    public static int getModelGroup(int productId) {
        switch (productId) {
            case 257:
            case 41039:
            case 41044:
            case 41047:
            case 41049:
            case 41051:
            case 41054:
            case 41055:
            case 41059:
                return PRODUCT_GROUP_0;
            case 41041:
                return PRODUCT_GROUP_1;
            case 41057:
                return PRODUCT_GROUP_2;
            default:
                return PRODUCT_GROUP_UNKNOWN;
        }
    }

    /* Product groups */
    static final int PRODUCT_GROUP_0 = 0;
    static final int PRODUCT_GROUP_1 = 1;
    static final int PRODUCT_GROUP_2 = 2;
    /**
     * Unknown products get -1, which matches no list in PhoneModelTable and so makes it report no
     * support.
     */
    static final int PRODUCT_GROUP_UNKNOWN = -1;

    /**
     * Vendor id required by every listed product except 257.
     */
    private static final int USBC_EARPHONE_VENDER_ID = 0x04e8;
}
