package com.dalvarex.gp.listener;

/**
 * 悬浮窗监听
 */
public interface OnFloatLintener {
}
