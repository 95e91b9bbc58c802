package com.pax.poslink.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArrayUtil {

    /**
     * 判断 array 里是不是全 0
     */
    public static boolean isArrayClean(byte[] arr) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != 0x00) {
                return false;
            }
        }

        return true;
    }

    /**
     * 统计在 array 中的某个数出现的次数
     *
     * @param array 以 byte 装箱类型数组
     * @param b     byte 装箱类型
     * @return 个数
     */
    public static int countOccurrences(Byte[] array, Byte b) {
        int count = 0;

        for (int i = 0; i < array.length; i++) {
            // Compares Byte references, not values; this matches equal values only where boxing
            // reuses the cached Byte instances.
            if (array[i] == b) {
                count++;
            }
        }

        return count;
    }

    /**
     * 把 List<Byte> 转为 byte[]。
     */
    public static byte[] byteListToArray(List<Byte> byteList) {
        byte[] arr = new byte[byteList.size()];
        for (int i = 0; i < arr.length; i++) {
            // A null element in the list throws on unboxing.
            arr[i] = byteList.get(i);
        }
        return arr;
    }

    /**
     * 将数组 array 全部加入到 list 中。
     */
    public static void addByteArray(List<Byte> list, byte[] array) {
        addByteArray(list, array, 0, array.length);
    }

    /**
     * 将数组 array 中下标从 offset 到 length（不含）的元素加入到 list 中。
     */
    public static void addByteArray(List<Byte> list, byte[] array,
                                    int offset, int length) {
        for (int i = offset; i < length; i++) {
            list.add(array[i]);
        }
    }

    /**
     * The keys of map whose value is value.
     */
    public static <K, V> List<K> getKeyListFromValue(Map<K, V> map, V value) {
        List<K> keys = new ArrayList<K>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (value == null ? entry.getValue() == null : value.equals(entry.getValue())) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    /**
     * True if list holds every element of subList.
     */
    public static <T> boolean listContainsSubList(List<T> list, List<T> subList) {
        return list.containsAll(subList);
    }
}
