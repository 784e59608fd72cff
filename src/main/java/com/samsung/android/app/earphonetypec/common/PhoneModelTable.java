/*
 * Decides whether a phone model can use an attached earphone, going from the earphone's product id
 * to a model group and from that group to a list of phone-model substrings. A test folder on
 * shared storage skips the check altogether.
 */
package com.samsung.android.app.earphonetypec.common;

public class PhoneModelTable {
    /* Public methods */
    /**
     * Check if phone model supports Type-C earphone
     *
     * @param modelName  Model name
     * @param earphoneId Earphone product id
     * @return true: phone supports Type-C earphone
     * false: otherwise
     */
    public static boolean isSupportedEarphone(String modelName, int earphoneId) {
        boolean supportedModel = false;
        // The folder test comes before the group lookup, so when the folder exists even an unknown
        // product id gives true.
        if (Util.isFolderExist(TEST_NO_CHECK_EARPHONE_NAME)) { // For testing, no check phone model
            return true;
        }

        // An unknown product gives PRODUCT_GROUP_UNKNOWN, no branch below runs, and the result
        // stays false.
        int productGroup = EarphoneModelTable.getModelGroup(earphoneId);
        if (productGroup == EarphoneModelTable.PRODUCT_GROUP_0) {
            // Matching is by substring with no early exit, so any entry found anywhere in
            // modelName is enough: a name "XS91Y" matches "S91". Repeated entries such as "X92" do
            // not change the result. With a known group, a null modelName throws
            // NullPointerException at contains.
            for (String s : modelsGroup0) {
                if (modelName.contains(s)) {
                    supportedModel = true;
                }
            }
        } else if (productGroup == EarphoneModelTable.PRODUCT_GROUP_1) {
            for (String s : modelsGroup1) {
                if (modelName.contains(s)) {
                    supportedModel = true;
                }
            }
        } else if (productGroup == EarphoneModelTable.PRODUCT_GROUP_2) {
            for (String s : modelsGroup2) {
                if (modelName.contains(s)) {
                    supportedModel = true;
                }
            }
        }
        SLog.logInfo(TAG, "getSupportedEarphone() > value : " + supportedModel + ", product : " + productGroup
                + ", modelName : " + modelName);
        return supportedModel;
    }

    /**
     * Group-0 phone substrings, also read by outside code because the arrays are public and
     * mutable.
     */
    public static final String[] modelsGroup0 = new String[]{
            "A805", "A908", "A606", "M405", "T86", "N97", "F90", "G770", "G98",
            "F700", "N98", "T87", "T97", "F916", "G78", "G99", "F707", "T73",
            "F711", "F926", "A82", "E52", "A528", "S90", "X70", "X80", "X90",
            "A33", "A53", "A73", "F721", "F936", "M336", "M536", "T636", "W9023",
            "A54", "S91", "F731", "F946", "X71", "X81", "X91", "S92", "A34", "M446",
            "S711", "X51", "X61", "A356", "A556", "X306", "M556", "F741", "F956",
            "M356", "S721", "X82", "X92",
            "A15", "S93", "W9024", "W7024", "W9025", "W7025",
            "A266", "A366", "A566",
            "F76", "F96",
            "X92", "X92"};
    /**
     * Holds the group-0 entries except "A908", "A606", "M405" and "F90", so phones matched only by
     * those are refused for product 41041.
     */
    public static final String[] modelsGroup1 = new String[]{
            "N97", "G98", "F700", "N98", "T87", "T97", "T86", "G770", "A805",
            "F916", "G78", "G99", "F707", "T73", "F711", "F926", "A82", "E52", "A528",
            "S90", "X70", "X80", "X90", "A33", "A53", "A73", "F721", "F936", "M336",
            "M536", "T636", "W9023", "A54", "S91", "F731", "F946", "X71", "X81",
            "X91", "S92", "A34", "M446", "S711", "X51", "X61", "A356", "A556",
            "X306", "M556", "F741", "F956", "M356", "S721", "X82",
            "X92", "A15",
            "S93", "W9024", "W7024", "W9025", "W7025",
            "A266", "A366", "A566",
            "F76", "F96",
            "X92", "X92"};
    /**
     * Holds the same entries as modelsGroup0, in the same order.
     */
    public static final String[] modelsGroup2 = new String[]{
            "A805", "A908", "A606", "M405", "T86", "N97", "F90", "G770", "G98",
            "F700", "N98", "T87", "T97", "F916", "G78", "G99", "F707", "T73",
            "F711", "F926", "A82", "E52", "A528", "S90", "X70", "X80", "X90",
            "A33", "A53", "A73", "F721", "F936", "M336", "M536", "T636", "W9023",
            "A54", "S91", "F731", "F946", "X71", "X81", "X91", "S92", "A34", "M446",
            "S711", "X51", "X61", "A356", "A556", "X306", "M556", "F741", "F956",
            "M356", "S721", "X82", "X92",
            "A15",
            "S93", "W9024", "W7024", "W9025", "W7025",
            "A266", "A366", "A566",
            "F76", "F96",
            "X92", "X92"};

    private static final String TAG = "PhoneModelTable";
    /**
     * The existence of this directory turns off the phone-model check.
     */
    private static final String TEST_NO_CHECK_EARPHONE_NAME = "/storage/emulated/0/test_ctype_earphone_no_check/";
}
