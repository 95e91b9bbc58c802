package com.pax.poslink.internal.cmdQueue;

import com.pax.poslink.CommSetting;

public class JavaCommSettingComparator extends CommSettingComparator {
    @Override
    public boolean isEqual(CommandQueueManager.CommSettingWrapper commSettingWrapper1, CommandQueueManager.CommSettingWrapper commSettingWrapper2) {
        if (commSettingWrapper1 == null || commSettingWrapper2 == null) {
            return false;
        }

        CommSetting mCommSettings1 = commSettingWrapper1.getCommSetting();
        CommSetting mCommSettings2 = commSettingWrapper2.getCommSetting();

        String type1 = mCommSettings1.getType();
        String type2 = mCommSettings2.getType();

        boolean typeEquals = type1.equals(type2);
        if (!typeEquals) {
            return false;
        }

        if (super.isEqual(commSettingWrapper1, commSettingWrapper2)) {
            return true;
        }

        if (IP_AND_PORT_COMM_TYPE.contains(type1)){
            return mCommSettings1.getDestIP().equals(mCommSettings2.getDestIP())
                    && mCommSettings1.getDestPort().equals(mCommSettings2.getDestPort());
        } else if ("UART".equals(type1)) {
            return mCommSettings1.getSerialPort().equals(mCommSettings2.getSerialPort());
        }
        return super.isEqual(commSettingWrapper1, commSettingWrapper2);
    }
}
