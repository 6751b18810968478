/*
 * One message with its wrapped lines, header flag and drawn pixel height.
 */
package com.evveren.blipm.client.gui;

import com.evveren.blipm.client.storage.StoredMessage;

import java.util.List;

record MsgBlock(StoredMessage msg, List<String> lines, boolean showHeader, int totalH) {}
