/*
 * Single-method callback receiving a type and two further string arguments.
 */
package com.dalvarex.gp.listener;

/**
 * 功能开关检查监听
 */
public interface IFuntionCheck {

    void checkFunctionOpen(String type, String arg1, String arg2);
}
