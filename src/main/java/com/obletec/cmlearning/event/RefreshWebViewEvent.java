package com.obletec.cmlearning.event;

/**
 * 需要刷新WebView
 */
public class RefreshWebViewEvent {
}
