/*
 * Callback with two argument-less outcomes, one success, one failure.
 */
package com.dalvarex.gp.listener;

/**
 * 初始化检查结果监听
 */
public interface OnUpGradeListener {

    void success();

    void faile();
}
