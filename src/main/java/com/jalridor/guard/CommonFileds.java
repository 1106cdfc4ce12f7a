/*
 * Holds global static state: the screen size and main activity.
 */
package com.jalridor.guard;

/**
 * 常用的静态数据
 */
public class CommonFileds {
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static MainActivity mainActivity;
}
