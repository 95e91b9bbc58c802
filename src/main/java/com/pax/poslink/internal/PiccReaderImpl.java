/*
 * Drives a contactless card reader through a PiccManager service and its PICC_PARA model class,
 * both loaded at run time. The constructor resolves the reader singleton and each method once, and
 * each public call forwards its arguments to one stored Method. obtain keeps one shared instance,
 * though the constructor is also public. Every failure becomes a PiccException: the exceptionCode
 * field is read from the service's exception and mapped by toPiccException.
 */
package com.pax.poslink.internal;

import android.content.Context;

import com.pax.poslink.exceptions.EPiccException;
import com.pax.poslink.exceptions.PiccException;
import com.pax.poslink.internal.PiccTypes.DetectedCard;
import com.pax.poslink.peripheries.NeptuneBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * PiccReader implementation
 */
public class PiccReaderImpl implements PiccReader {

    /**
     * 单例模式
     */
    public static synchronized PiccReaderImpl obtain(Context context) {
        // Synchronized so that concurrent first calls create one shared instance built from the
        // application context. Once it exists, later calls return it even with a null context; a
        // null context yields null only before then.
        if (instance == null) {
            if (context == null) {
                return null;
            }
            instance = new PiccReaderImpl(context.getApplicationContext());
        }
        return instance;
    }

    private static PiccReaderImpl instance;

    @Override
    public byte[] readBlock(byte blockNumber) throws PiccException {
        try {
            // readBlock alone prints the stack trace before mapping; the other calls map the
            // failure silently.
            return (byte[]) m1ReadBlockMethod.invoke(reader, blockNumber);
        } catch (Exception e) {
            e.printStackTrace();
            // Method.invoke wraps the service's exception, so its code is taken from getCause(). A
            // failure with no cause maps through code -1 to
            // INTERFACE_CHIP_DOES_NOT_EXIST_OR_ABNORMAL.
            throw new PiccException(toPiccException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void writeBlock(byte blockNumber, byte[] dataBlock) throws PiccException {
        try {
            m1WriteBlockMethod.invoke(reader, blockNumber, dataBlock);
        } catch (Exception e) {
            throw new PiccException(toPiccException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void deactivate() throws PiccException {
        try {
            piccCloseMethod.invoke(reader);
        } catch (Exception e) {
            throw new PiccException(toPiccException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void activate() throws PiccException {
        try {
            piccOpenMethod.invoke(reader);
        } catch (Exception e) {
            throw new PiccException(toPiccException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public DetectedCard getCardInfo(byte cardMode) throws PiccException {
        // only card mode 77 is handled
        if (cardMode != 77) {
            return null;
        }
        try {
            final Object cardObj = piccDetectMethod.invoke(reader, cardMode);
            if (cardObj == null) {
                return null;
            }
            // The detected object's type is unknown at compile time, so its public fields
            // SerialInfo, Other, CardType and CID are read by name. A missing field throws
            // NoSuchFieldException, which has no cause and so maps through -1.
            final Field serialInfoField = cardObj.getClass().getField("SerialInfo");
            final Field otherField = cardObj.getClass().getField("Other");
            final Field cardTypeField = cardObj.getClass().getField("CardType");
            final Field cidField = cardObj.getClass().getField("CID");

            final byte[] serialInfo = (byte[]) serialInfoField.get(cardObj);
            // A missing serial number is treated like no card: null is returned, as for an
            // unhandled mode or a null detect result.
            if (serialInfo == null) {
                return null;
            }
            final byte[] other = (byte[]) otherField.get(cardObj);
            // CardType and CID come back boxed and are unboxed to byte by the casts. A field of
            // another type would throw ClassCastException, which is mapped like any other failure.
            final byte cardType = (byte) cardTypeField.get(cardObj);
            final byte cid = (byte) cidField.get(cardObj);
            return new DetectedCard(serialInfo, cardType, cid, other);

        } catch (Exception e) {
            throw new PiccException(toPiccException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public byte[] transceive(byte[] apduCommand, int expectedResponseLen) throws PiccException {
        try {
            return (byte[]) piccCmdExchangeMethod.invoke(reader, apduCommand, expectedResponseLen);
        } catch (Exception e) {
            throw new PiccException(toPiccException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void authenticate(byte keyId, byte keyMode, byte[] keyData, byte[] serialInfo) throws PiccException {
        try {
            m1AuthorityMethod.invoke(reader, keyId, keyMode, keyData, serialInfo);
        } catch (Exception e) {
            throw new PiccException(toPiccException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void writeWithKey(byte keyType, byte key, byte[] dataBlock, byte block) throws PiccException {
        try {
            m1OperateMethod.invoke(reader, keyType, key, dataBlock, block);
        } catch (Exception e) {
            throw new PiccException(toPiccException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void registerListener(byte slot, PiccCmdParam param) throws PiccException {
        try {
            // A fresh PICC_PARA is built through its no-argument constructor on each call. Only
            // its two exchange fields are set, and the rest keep what that constructor gives them.
            // The object is then passed with slot to piccSetup.
            Object piccPara = paramClass.getConstructor().newInstance();
            piccPara.getClass().getField("picc_cmd_exchange_set_w").set(piccPara, param.getCmdW());
            piccPara.getClass().getField("picc_cmd_exchange_set_val").set(piccPara, param.getCmdVal());
            piccSetupMethod.invoke(reader, slot, piccPara);
        } catch (Exception e) {
            throw new PiccException(toPiccException(getExceptionCode(e.getCause())));
        }
    }
    

    /**
     * All of these stay null if loading in the constructor fails. Calls then throw inside their
     * try blocks and are mapped through code -1.
     */
    private Object reader;
    private Method m1ReadBlockMethod;
    private Method m1WriteBlockMethod;
    private Method piccCloseMethod;
    private Method piccOpenMethod;
    private Method m1AuthorityMethod;
    private Method m1OperateMethod;
    private Method piccDetectMethod;
    private Method piccCmdExchangeMethod;
    private Method piccSetupMethod;
    private Class<?> paramClass;

    public PiccReaderImpl(Context context) {
        try {
            final ClassLoader classLoader = NeptuneBase.loadDex(context);
            final Class<?> clazz = classLoader.loadClass("com.pax.api.PiccManager");
            reader = loadInstance(clazz);

            // Kept as a Class because both piccSetup's parameter type and the objects
            // registerListener builds need it.
            paramClass = classLoader.loadClass("com.pax.api.model.PICC_PARA");

            m1ReadBlockMethod = clazz.getMethod("m1ReadBlock", byte.class);
            m1WriteBlockMethod = clazz.getMethod("m1WriteBlock", byte.class, byte[].class);

            piccCloseMethod = clazz.getMethod("piccClose");
            piccOpenMethod = clazz.getMethod("piccOpen");

            m1AuthorityMethod = clazz.getMethod("m1Authority", byte.class, byte.class, byte[].class, byte[].class);
            m1OperateMethod = clazz.getMethod("m1Operate", byte.class, byte.class, byte[].class, byte.class);

            piccDetectMethod = clazz.getMethod("piccDetect", byte.class);
            piccCmdExchangeMethod = clazz.getMethod("piccCmdExchange", byte[].class, int.class);

            piccSetupMethod = clazz.getMethod("piccSetup", byte.class, paramClass);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    private static Object loadInstance(Class<?> clazz) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return clazz.getMethod("getInstance").invoke(null);
    }

    /**
     * Holds the two values that registerListener copies into PICC_PARA; both are 0 until set.
     */
    public static class PiccCmdParam {
        private byte cmdW;
        private byte cmdVal;

        public byte getCmdW() {
            return cmdW;
        }

        public void setCmdW(byte cmdW) {
            this.cmdW = cmdW;
        }

        public byte getCmdVal() {
            return cmdVal;
        }

        public void setCmdVal(byte cmdVal) {
            this.cmdVal = cmdVal;
        }
    }

    /**
     * Returns -1 when the cause is null or has no readable int exceptionCode field, so every
     * unreadable failure shares that one code.
     */
    private static int getExceptionCode(Throwable e) {
        try {
            final Class<?> clazz = e.getClass();
            final Field field = clazz.getField("exceptionCode");
            return field.getInt(e);
        } catch (Exception e1) {
            return -1;
        }
    }

    /**
     * Unlisted codes give DEVICES_ERR_UNEXPECTED, the same as 0x61. Code 102 maps to RPC_BUSY
     * here, and 0x61 and 0x62 are 97 and 98, so 97 to 102 run consecutively.
     */
    private EPiccException toPiccException(int exceptionCode) {
        switch (exceptionCode) {
            case -1:
                return EPiccException.INTERFACE_CHIP_DOES_NOT_EXIST_OR_ABNORMAL;
            case 1:
                return EPiccException.PARAMETER_ERROR;
            case 2:
                return EPiccException.RF_MODULE_CLOSE;
            case 3:
                return EPiccException.NOT_DETECT_CARD;
            case 4:
                return EPiccException.COMMUNICATION_CONFLICT;

            case 5:
                return EPiccException.PROTOCOL_ERROR_DATA;

            case 19:
                return EPiccException.CARD_NO_ACTIVATION;
            case 20:
                return EPiccException.MULTI_CARD_CONFLICT;
            case 21:
                return EPiccException.NO_RESPONSE_TIMEOUT;
            case 22:
                return EPiccException.PROTOCOL_ERROR;
            case 23:
                return EPiccException.COMMUNICATION_TRANSMISSION_ERROR;
            case 24:
                return EPiccException.M1_CARD_AUTHENTICATION_FAILURE;
            case 25:
                return EPiccException.SECTOR_IS_NOT_CERTIFIED;
            case 26:
                return EPiccException.VALUE_BLOCK_FORMAT_ERROR;
            case 27:
                return EPiccException.CARD_IS_STILL_IN_SENSING_AREA;
            case 28:
                return EPiccException.CARD_STATUS_ERROR;
            case 34:
                return EPiccException.UNKNOWN_ERROR;
            case 0x61:
                return EPiccException.DEVICES_ERR_UNEXPECTED;
            case 0x62:
                return EPiccException.DEVICES_ERR_INVALID_ARGUMENT;
            case 99:
                return EPiccException.DEVICES_ERR_CONNECT;
            case 100:
                return EPiccException.DEVICES_ERR_NO_SUPPORT;
            case 101:
                return EPiccException.DEVICES_ERR_NO_PERMISSION;
            case 102:
                return EPiccException.RPC_BUSY;
            default:
                return EPiccException.DEVICES_ERR_UNEXPECTED;
        }
    }
}
