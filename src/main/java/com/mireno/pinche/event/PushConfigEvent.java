/*
 * Holds one public boolean, isConfig, that whoever creates the object sets directly.
 */
package com.mireno.pinche.event;

/**
 * 用于配置情况的更新
 */
public class PushConfigEvent {

	public boolean isConfig;
}
