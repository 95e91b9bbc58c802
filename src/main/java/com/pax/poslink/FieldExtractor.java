/*
 * Pulls one field out of a delimited string by cutting it at each separator in turn and counting
 * fields from 0.
 */
package com.pax.poslink;

class FieldExtractor {

    /**
     * OtherValid 1 lets the final field, after the last separator, be returned; otherwise that
     * field yields empty. With separator |, asking a|b|c for field 1 gives b, field 2 gives c only
     * when OtherValid is 1, and field 5 gives empty. Field 0 of a string with no separator is the
     * whole string when OtherValid is 1.
     */
    public static String extractField(String inString, String sepString, int requestedFieldNumber, int OtherValid) {
        final int EXTRACT_SPECIFIED_FIELD = 1;

        String tempString           = new String("");
        String fieldString          = new String("");
        int    fieldCount           = 0;
        int    endPosition          = 0;
        int    sepLen               = sepString.length();

        tempString = inString;
        while (true) {
            endPosition = tempString.indexOf(sepString);
            if (endPosition == -1) {
                if( OtherValid == EXTRACT_SPECIFIED_FIELD) {
                    if((requestedFieldNumber == fieldCount) ||
                            (requestedFieldNumber == 0) ){
                        fieldString = tempString;
                        break;
                    }
                    else {
                        fieldString = "";
                        break;
                    }
                }
                else {
                    fieldString = "";
                    break;
                }
            }
            else {
                if(fieldCount == requestedFieldNumber) {
                    fieldString = tempString.substring(0, endPosition);
                    break;
                }
                else {
                    tempString = tempString.substring(endPosition + sepLen);
                }
            }

            fieldCount++;
        }
        return fieldString;
    }
}
