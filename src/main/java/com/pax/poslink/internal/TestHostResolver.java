/*
 * Lets only test apps, identified by package name, read a host from a CommSetting through its
 * declared getHost(Context) method; every other app, and any reflection failure, gets an empty
 * string.
 */
package com.pax.poslink.internal;

import android.content.Context;

import com.pax.poslink.CommSetting;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TestHostResolver {

    /**
     * 判断当前APP是否为POSLink Test APP，判断规则为：packageName 是否为指定的测试包名之一
     *
     * @param context
     * @return
     */
    public static boolean isTestApp(Context context) {
        String packageName = context.getPackageName();
        return "".equals(packageName)
                || "com.pax.poslinklib.test".equals(packageName)
                || "com.pax.us.poslink.uidesigner.demo".equals(packageName)
                || "com.pax.us.broadposui.testapp".equals(packageName);
    }

    public static String getHostFromSetting(Context context, CommSetting commSetting) {
        if (!isTestApp(context)) {
            return "";
        }
        try {
            // getDeclaredMethod looks only at the runtime class, so a CommSetting subclass without
            // its own getHost ends in NoSuchMethodException and an empty result.
            Class cls = commSetting.getClass();
            //获取私有方法getHost
            Method method = cls.getDeclaredMethod("getHost", new Class[]{Context.class});
            //设置私有方法可以被访问
            method.setAccessible(true);
            //调用访问的方法
            return (String) method.invoke(commSetting, context);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) { }
        return "";
    }
}
