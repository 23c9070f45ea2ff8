/*
 * Runs a text-message purchase flow drawn with MIDP lcdui Graphics. The flow has an optional
 * network check for updated billing data, a confirmation page for each outgoing message, sending
 * through AsyncLoader, and result pages. It ends by calling onSendResult(0) on the FlowListener
 * after success, or onSendResult(1) when the user leaves. initGate or initSend fills the message
 * lists and picks the starting state; handleKey then moves between states, and paint draws the
 * current one. drawText records the wrapped lines that handleKey later uses as its scroll limits.
 * The state number, message lists, cached channel records and screen size are static, so every
 * instance shares them; progress per key is kept in the "sendtimes" store so an unfinished
 * purchase resumes at the next unsent message.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements FlowListener so that `this` can be passed to AsyncLoader.load and to ConnectCallback,
 * which report back through onSendResult.
 */
public final class GameUpdateScreen
    implements FlowListener
{
    /**
     * When false, initGate skips the cached-record lookup and the network request and opens the
     * confirmation page (state 4) directly.
     */
    private boolean autoCheck;
    private byte mode;// 1：根据网络更新计费点，2：不更新计费点
    private String title;
    /**
     * Static, so setScreenSize on any instance changes the size for all of them; the default is
     * 240x320 until it is called.
     */
    private static short screenWidth = 240;
    private static short screenHeight = 320;
    /**
     * Parallel arrays indexed by index: the message prefix, the destination number and the info
     * shown on the confirmation page. They are static and are replaced by initGate, initSend or
     * loadTextsFor.
     */
    private static String precmds[];
    private static String numbers[];
    private static String infos[];
    private byte index;// 当前购买计费点序号
    private String partnerId;
    private String serviceId;
    // 当前界面状态，同时作为 scrollOffsets 的下标
    private static byte state;
    private FlowListener listener;
    private String texts[];
    /**
     * One scroll offset for each state value 0–9, so each page keeps its own position; the byte
     * type limits an offset to 127.
     */
    private byte scrollOffsets[];
    /**
     * Lines drawn per page, and also the threshold that handleKey and drawText use to decide
     * whether text remains below the view.
     */
    private short linesPerPage;
    /**
     * Written by drawText on every paint, so handleKey's scroll and popup checks always use the
     * last painted page.
     */
    private String lines[];
    /**
     * Incremented by each retry from state 3; once above zero, state 3 shows its alternate prompt.
     */
    private int retryCount;
    private ConnectCallback sender;
    /**
     * When set, paint draws the two soft-key labels on swapped sides; handleKey still reacts to
     * the same keys.
     */
    private boolean flipped;
    private int textColor = 0xffffff;
    private int lineColor = 0;
    private int arrowColor = 0x707070;
    /**
     * Set in state 4 when confirm is pressed before the text has been scrolled to its end; any
     * later key clears it.
     */
    private boolean showPopup;
    private String scrollHint;
    /**
     * scrollHint wrapped to the screen width minus 8, drawn as the state 4 popup.
     */
    private String hintLines[];
    /**
     * Static list of ItemRecord entries read from the gateinfo2 store and shared by all instances.
     */
    private static Vector records = null;
    /**
     * Store key for sent-message progress, taken from s4 in initSend and from s6 in initGate.
     */
    private String gateKey;
    /**
     * Parallel arrays pairing each progress key with the number of messages already sent for it,
     * mirrored in the sendtimes store.
     */
    private String savedKeys[];
    private byte savedCounts[];
    private String gateStoreName = "gateinfo2";
    private String sendTimesStorename = "sendtimes";
    private Image logoImage;
    private Image topBarBackImage;
    private Image urlImage;
    private Image bottomBarImage;
    /**
     * Text starts 2 pixels below the top bar image; it is derived in the constructor once that
     * image is loaded.
     */
    private byte textTop;

    public final void setFlipped(boolean flag)
    {
        flipped = true;
    }

    public GameUpdateScreen()
    {
        listener = null;
        title = null;
        autoCheck = true;
        showPopup = false;
        scrollHint = "\u8BF7\u6309\u4E0B\u6EDA\u52A8\u770B\u5B8C\u518D\u786E\u5B9A";
        scrollOffsets = new byte[10];
        // Shift binds looser than plus, so this is (fontHeight + 4) * 2 reserved for the top and
        // bottom bars. For example, with a height of 320 and a fontHeight of 16: (320 - 40) / 16 =
        // 17 lines per page.
        linesPerPage = (short)((screenHeight - (TextUtil.fontHeight + 4 << 1)) / TextUtil.fontHeight);
        hintLines = TextUtil.wrapText(scrollHint, null, screenWidth - 8);
        // Because records is static, a later instance reuses what an earlier one loaded and skips
        // the store read.
        if(records == null || records.size() == 0)
            loadRecords();
        // Fills savedKeys and savedCounts before any init call asks getSentCount for the resume
        // position.
        loadSentCounts();
        logoImage = TextUtil.loadImageFile("/ui/topbar_logo.gf");
        topBarBackImage = TextUtil.loadImageFile("/ui/topbar_back.gf");
        urlImage = TextUtil.loadImageFile("/ui/topbar_url.gf");
        bottomBarImage = TextUtil.loadImageFile("/ui/bottom_back.gf");
        // Needs the top bar image to have loaded; setScreenSize also reads its height.
        textTop = (byte)(topBarBackImage.getHeight() + 2);
    }

    /**
     * Receives the outcome of a send. A 0 counts the message as sent: for example, with three
     * infos and index 2, index becomes 3, which is not below 3, so the success page (state 7)
     * follows. Otherwise the confirmation page opens for the next message, scrolled to the top.
     */
    public final void onSendResult(int i)
    {
        if(i == 0)
        {
            index++;
            if(index < infos.length)
            {
                state = 4;
                scrollOffsets[4] = 0;
            } else
            {
                state = 7;
            }
            return;
        }
        // Code 2 and code 1 choose the two failure pages; any other code leaves state at 5.
        if(i == 2)
            state = 8;
        else
        if(i == 1)
            state = 9;
    }

    /**
     * Dispatches by state. States with no branch here (0 and 5) ignore every key, so nothing
     * responds while a message is being sent until onSendResult changes state. The soft keys are
     * KeyMapper.extraKeyA and extraKeyB; values 1 and 6 move the view one line up or down.
     */
    public final void handleKey(int i)
    {
        // Any key dismisses the popup; in state 4 a further confirm press can show it again.
        showPopup = false;
        if(state == 1)
        {
            if(i == KeyMapper.extraKeyB)
            {
                state = 2;
                return;
            }
        } else
        if(state == 2)
        {
            if(i == KeyMapper.extraKeyB)
            {
                // Resets this page's offset before leaving, so returning to state 2 starts at the
                // top.
                scrollOffsets[state] = 0;
                state = 1;
                return;
            }
            if(i == KeyMapper.extraKeyA)
            {
                state = 4;
                return;
            }
            if(i == 1)
            {
                if(scrollOffsets[state] > 0)
                    scrollOffsets[state]--;
            }
            else if(i == 6)
            {
                // Scrolls down only while more than a page of lines remains below the offset. For
                // example, with 20 lines and 17 per page, the offsets run 0 to 3; at 3, 20 - 3 =
                // 17 is not greater than 17.
                if(lines != null && (lines.length - scrollOffsets[state] > linesPerPage))
                    scrollOffsets[state]++;
            }
        } else
        if(state == 3)
        {
            if(i == KeyMapper.extraKeyA)
            {
                state = 4;
                return;
            }
            if(i == KeyMapper.extraKeyB)
            {
                scrollOffsets[state] = 0;
                state = 1;
                // A retry clears the cancel flag and asks the same ConnectCallback again; state 1
                // shows the waiting page meanwhile.
                retryCount++;
                sender.setCancelled(false);
                sender.request(partnerId, serviceId, 0);
                return;
            }
            if(i == 1)
            {
                if(scrollOffsets[state] > 0)
                    scrollOffsets[state]--;
            }
            else if(i == 6)
            {
                if(lines != null && (lines.length - scrollOffsets[state] > linesPerPage))
                    scrollOffsets[state]++;
            }
        } else
        if(state == 4)
        {
            if(i == KeyMapper.extraKeyA)
            {
                // Sending starts only after the whole text has been scrolled into view; otherwise
                // the hint popup appears.
                if(lines != null && (lines.length - scrollOffsets[state] > linesPerPage))
                {
                    showPopup = true;
                } else
                {
                    // Enters state 5 before starting the load so paint shows the sending page and
                    // handleKey ignores keys until a result arrives.
                    state = 5;
                    // Mode 1 sends precmds[index] followed by the shared texts[0]; mode 2 sends
                    // texts[index] unchanged. Both send to numbers[index].
                    if(mode == 1)
                        AsyncLoader.load((new StringBuffer(String.valueOf(precmds[index]))).append(texts[0]).toString(), numbers[index], this);
                    else
                        AsyncLoader.load(texts[index], numbers[index], this);
                }
                return;
            }
            if(i == KeyMapper.extraKeyB)
            {
                state = 6;
                return;
            }
            if(i == 1)
            {
                if(scrollOffsets[state] > 0)
                    scrollOffsets[state]--;
            }
            else if(i == 6)
            {
                if(lines != null && (lines.length - scrollOffsets[state] > linesPerPage))
                    scrollOffsets[state]++;
            }
        } else
        if(state == 6)
        {
            if(i == KeyMapper.extraKeyA)
            {
                // Progress is stored only after at least one message has gone, so a later init
                // resumes at index; with index 0, any count already stored for gateKey is left as
                // it is.
                if(index > 0)
                    saveSentCount(gateKey, index);
                // Reports 1 to the listener for leaving before every message was sent.
                listener.onSendResult(1);
                state = 0;
                return;
            }
            if(i == KeyMapper.extraKeyB)
            {
                state = 4;
                return;
            }
            if(i == 1)
            {
                if(scrollOffsets[state] > 0)
                    scrollOffsets[state]--;
            }
            else if(i == 6)
            {
                if(lines != null && (lines.length - scrollOffsets[state] > linesPerPage))
                    scrollOffsets[state]++;
            }
        } else
        if(state == 7)
        {
            if(i == KeyMapper.extraKeyB)
            {
                // Resets the stored progress to 0 so the next purchase with this key starts from
                // the first message, then reports 0 for success.
                saveSentCount(gateKey, 0);
                listener.onSendResult(0);
                state = 0;
                return;
            }
            if(i == 1)
            {
                if(scrollOffsets[state] > 0)
                    scrollOffsets[state]--;
            }
            else if(i == 6)
            {
                if(lines != null && (lines.length - scrollOffsets[state] > linesPerPage))
                    scrollOffsets[state]++;
            }
        } else
        if(state == 8 || state == 9)
        {
            if(i == KeyMapper.extraKeyB)
            {
                // Returns to the confirmation page with index unchanged, so the same message is
                // offered again.
                state = 4;
                return;
            }
            if(i == 1)
            {
                if(scrollOffsets[state] > 0)
                    scrollOffsets[state]--;
            }
            else if(i == 6)
            {
                if(lines != null && (lines.length - scrollOffsets[state] > linesPerPage))
                    scrollOffsets[state]++;
            }
        }
    }

    /**
     * Rewraps text on every paint and stores the result in lines, which handleKey reads for its
     * scroll limits. When withArrows is set, it draws up and down arrows that are greyed (arrowColor)
     * when no scrolling is possible in that direction.
     */
    private void drawText(Graphics g, String text, boolean withArrows)
    {
        // The wrap width of screenWidth - 4 leaves the 2-pixel margin used by drawString at x = 2
        // on each side.
        lines = TextUtil.wrapText(text, "\n", screenWidth - 4);
        g.setColor(textColor);
        for(int i = scrollOffsets[state]; lines != null && i < lines.length && i < scrollOffsets[state] + linesPerPage; i++)
            g.drawString(lines[i], 2, textTop + (i - scrollOffsets[state]) * TextUtil.fontHeight, 0);

        if(withArrows)
        {
            // The up triangle has its apex at screenHeight - 19 and its base 5 pixels lower.
            int upArrow[] = {
                screenWidth / 2, screenHeight - 19
            };
            if(scrollOffsets[state] == 0)
                g.setColor(arrowColor);
            else
                g.setColor(lineColor);
            g.fillTriangle(upArrow[0], upArrow[1], upArrow[0] - 5, upArrow[1] + 5, upArrow[0] + 5, upArrow[1] + 5);
            // The down triangle has its apex at screenHeight - 9 and its base 4 pixels higher.
            int downArrow[] = {
                screenWidth / 2, screenHeight - 9
            };
            if(lines != null && (lines.length - scrollOffsets[state]) > linesPerPage)
                g.setColor(lineColor);
            else
                g.setColor(arrowColor);
            g.fillTriangle(downArrow[0], downArrow[1], downArrow[0] + 4, downArrow[1] - 4, downArrow[0] - 4, downArrow[1] - 4);
        }
    }

    /**
     * Redraws the whole screen on each call: background, bars, the page text for the current
     * state, then the soft-key labels that apply to that state.
     */
    public final void paint(Graphics g)
    {
        // Resets the clip to the full screen, so a clip left by an earlier caller cannot cut off
        // this frame.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(4077616);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Tiles the top bar image with anchor 20 (TOP|LEFT) at steps of its own width; the last
        // tile may run past the right edge and is clipped.
        for(int i = 0; i < screenWidth; i += topBarBackImage.getWidth())
            g.drawImage(topBarBackImage, i, 0, 20);

        g.drawImage(logoImage, 4, 0, 20);
        // Anchor 24 is TOP|RIGHT, so the image ends 4 pixels from the right edge; it is skipped on
        // screens 128 pixels wide or narrower.
        if(screenWidth > 128 && urlImage != null)
            g.drawImage(urlImage, screenWidth - 4, 0, 24);
        // Anchor 36 is BOTTOM|LEFT at y = screenHeight, so each tile sits on the bottom edge.
        for(int j = 0; j < screenWidth; j += bottomBarImage.getWidth())
            g.drawImage(bottomBarImage, j, screenHeight, 36);

        if(state == 1)
        {
            drawText(g, "\u6b63\u5728\u66f4\u65b0\u6e38\u620f\u8d2d\u4e70\u4fe1\u606f\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85...", false);
            g.setColor(0);
            // Labels use anchor 40 (BOTTOM|RIGHT) or 36 (BOTTOM|LEFT) at screenHeight - (barHeight
            // - fontHeight) / 2, which centers one text line in the bottom bar. For example, with
            // a 24-pixel bar and fontHeight 16, y = 316, so the text spans 300–316 inside a bar
            // spanning 296–320.
            if(!flipped)
                g.drawString("\u8fd4\u56de", screenWidth - 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 40);
            else
                g.drawString("\u8fd4\u56de", 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 36);
        } else
        if(state == 2)
        {
            drawText(g, "\u60a8\u786e\u5b9a\u4e0d\u66f4\u65b0\u6e38\u620f\u6570\u636e\u5417\uff1f\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u7ee7\u7eed\u66f4\u65b0\uff0c\u6309\u5de6\u8f6f\u952e\u7ee7\u7eed\u4e0b\u4e00\u6b65\u8d2d\u4e70\u6d41\u7a0b\u3002", true);
            g.setColor(0);
            if(!flipped)
            {
                g.drawString("\u4e0b\u4e00\u6b65", 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 36);
                g.drawString("\u8fd4\u56de", screenWidth - 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 40);
            } else
            {
                g.drawString("\u4e0b\u4e00\u6b65", screenWidth - 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 40);
                g.drawString("\u8fd4\u56de", 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 36);
            }
        } else
        if(state == 3)
        {
            // After at least one retry, the page shows its alternate message.
            if(retryCount > 0)
                drawText(g, "\u91cd\u8bd5\u5931\u8d25\uff0c\u53ef\u80fd\u56e0\u4e3a\u8054\u7f51\u6743\u9650\u6682\u65f6\u88ab\u7981\uff0c\u4e0b\u4e00\u6b21\u8fdb\u5165\u6e38\u620f\u53ef\u4ee5\u6062\u590d\uff0c\u6309\u5de6\u8f6f\u952e\u7ee7\u7eed\u4e0b\u4e00\u6b65\u8d2d\u4e70\u6d41\u7a0b\u3002", true);
            else
                drawText(g, "\u60a8\u786e\u5b9a\u4e0d\u66f4\u65b0\u6e38\u620f\u6570\u636e\u5417\uff1f\u6309\u53f3\u8f6f\u952e\u91cd\u8bd5\uff0c\u6309\u5de6\u8f6f\u952e\u7ee7\u7eed\u4e0b\u4e00\u6b65\u8d2d\u4e70\u6d41\u7a0b\u3002", true);
            g.setColor(0);
            if(!flipped)
            {
                g.drawString("\u4e0b\u4e00\u6b65", 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 36);
                g.drawString("\u91cd\u8bd5", screenWidth - 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 40);
            } else
            {
                g.drawString("\u4e0b\u4e00\u6b65", screenWidth - 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 40);
                g.drawString("\u91cd\u8bd5", 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 36);
            }
        } else
        if(state == 4)
        {
            if(infos != null)
            {
                String info = null;
                StringBuffer text;
                // For the first message, the header gives the total count of messages and the info
                // of infos[0].
                if(index == 0)
                {
                    text = (new StringBuffer(String.valueOf(title))).append("\n \n").append("\u9700\u8981\u53d1\u9001").append(infos.length).append("\u6761\u77ed\u4fe1\u3002\u8bf7\u70b9\u51fb\u786e\u8ba4\u7b2c1\u6761\u3002\n");
                    info = infos[0];
                } else
                if(infos.length - index <= 0)
                {
                    // Reached when every message has been sent. paint changes state to 7 itself,
                    // so this frame still uses the state 4 layout and the next paint shows the
                    // success page.
                    state = 7;
                    text = (new StringBuffer(String.valueOf(title))).append("\n \n").append("\u60a8\u5df2\u53d1\u9001").append(index);
                    info = "\u6761,\u4ed8\u8d39\u6210\u529f";
                } else
                {
                    // The header shows how many messages were sent, how many remain, and the
                    // 1-based number of the next one (index + 1).
                    text = (new StringBuffer(String.valueOf(title))).append("\n \n").append("\u60a8\u5df2\u53d1\u9001").append(index);
                    text.append("\u6761,\u8fd8\u9700\u53d1\u9001").append(infos.length - index).append("\u6761,\u8bf7\u70b9\u51fb\u786e\u8ba4\u7b2c").append(index + 1);
                    text.append("\u6761\u3002\n");
                    if(index < infos.length)
                        info = infos[index];
                    else
                        info = infos[infos.length - 1];
                }
                text.append(info);
                drawText(g, text.toString(), true);
            }
            g.setColor(0);
            if(!flipped)
            {
                // The confirm label is greyed while text remains below the view, which is the same
                // test handleKey uses to show the popup instead of sending.
                if(lines != null && (lines.length - scrollOffsets[state]) > linesPerPage)
                    g.setColor(arrowColor);
                g.drawString("\u786e\u5b9a", 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 36);
                g.setColor(0);
                g.drawString("\u8fd4\u56de", screenWidth - 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 40);
            } else
            {
                if(lines != null && (lines.length - scrollOffsets[state]) > linesPerPage)
                    g.setColor(arrowColor);
                g.drawString("\u786e\u5b9a", screenWidth - 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 40);
                g.setColor(0);
                g.drawString("\u8fd4\u56de", 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 36);
            }
            if(showPopup && hintLines != null)
            {
                g.setColor(15393756);
                // Centers the popup box vertically. For example, with 2 hint lines, fontHeight 16
                // and a height of 320, the box starts at y = 142 and is 36 pixels high, and its
                // lines are drawn at 143 and 159.
                g.fillRect(2, (screenHeight - hintLines.length * TextUtil.fontHeight) / 2 - 2, screenWidth - 4, hintLines.length * TextUtil.fontHeight + 4);
                g.setColor(0);
                g.drawRect(2, (screenHeight - hintLines.length * TextUtil.fontHeight) / 2 - 2, screenWidth - 4, hintLines.length * TextUtil.fontHeight + 4);
                g.setColor(0);
                for(int k = 0; k < hintLines.length; k++)
                    g.drawString(hintLines[k], 4, (screenHeight - hintLines.length * TextUtil.fontHeight) / 2 - 1 + k * TextUtil.fontHeight, 0);

            }
        } else
        if(state == 6)
        {
            // Once some messages have been sent, the exit page shows the sent count instead of the
            // general warning.
            if(index > 0)
                drawText(g, (new StringBuffer("\u60a8\u5df2\u53d1\u9001\u4e86")).append(index).append("\u6761\uff0c\u5982\u679c\u4e2d\u9014\u9000\u51fa\uff0c\u4e0b\u6b21\u53ef\u7ee7\u7eed\u53d1\u9001\u540e\u9762\u672a\u53d1\u9001\u7684\u77ed\u4fe1\u3002").toString(), true);
            else
                drawText(g, "\u60a8\u8fd8\u672a\u5b8c\u6210\u4ed8\u8d39\uff0c\u8bf7\u4e0d\u8981\u9000\u51fa\u3002\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u7ee7\u7eed\u8d2d\u4e70\uff0c\u6309\u5de6\u8f6f\u952e\u9000\u51fa\u8d2d\u4e70\u3002", true);
            g.setColor(0);
            if(!flipped)
            {
                g.drawString("\u9000\u51fa", 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 36);
                g.drawString("\u8fd4\u56de", screenWidth - 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 40);
            } else
            {
                g.drawString("\u9000\u51fa", screenWidth - 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 40);
                g.drawString("\u8fd4\u56de", 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 36);
            }
        } else
        if(state == 5)
            drawText(g, (new StringBuffer("\u6b63\u5728\u53d1\u9001\u77ed\u4fe1\uff0c\u8bf7\u4e0d\u8981\u9000\u51fa\uff0c\u4ee5\u514d\u91cd\u590d\u6263\u8d39!\n\u6b63\u5728\u53d1\u9001\u7b2c")).append(index + 1).append("\u6761\u77ed\u4fe1...").toString(), false);
        else
        if(state == 7)
        {
            drawText(g, "\u606d\u559c\u4f60\u8d2d\u4e70\u6210\u529f,\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u4eab\u53d7\u66f4\u591a\u7cbe\u5f69\u5185\u5bb9\u3002", true);
            g.setColor(0);
            if(!flipped)
                g.drawString("\u8fd4\u56de", screenWidth - 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 40);
            else
                g.drawString("\u8fd4\u56de", 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 36);
        } else
        if(state == 8)
        {
            drawText(g, "\u77ed\u4fe1\u672a\u53d1\u9001\u6210\u529f\uff0c\u8bf7\u68c0\u67e5\u6e38\u620f\u7684\u77ed\u4fe1\u53d1\u9001\u6743\u9650\u662f\u5426\u88ab\u7981\u7528\u3002", true);
            g.setColor(0);
            if(!flipped)
                g.drawString("\u8fd4\u56de", screenWidth - 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 40);
            else
                g.drawString("\u8fd4\u56de", 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 36);
        } else
        if(state == 9)
        {
            drawText(g, "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u7684\u77ed\u4fe1\u529f\u80fd\u662f\u5426\u6b63\u786e\u8bbe\u7f6e\uff0c\u8fd4\u56de\u91cd\u8bd5\u3002", true);
            g.setColor(0);
            if(!flipped)
                g.drawString("\u8fd4\u56de", screenWidth - 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 40);
            else
                g.drawString("\u8fd4\u56de", 4, screenHeight - (bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, 36);
        }
    }

    public final void setAutoCheck(boolean flag)
    {
        autoCheck = flag;
    }

    public final void setScreenSize(int width, int height)
    {
        screenWidth = (short)width;
        screenHeight = (short)height;
        // Uses the top bar image height instead of fontHeight, which matches textTop. This needs
        // the images loaded by the constructor.
        linesPerPage = (short)((screenHeight - (topBarBackImage.getHeight() + 2 << 1)) / TextUtil.fontHeight);
        // Rewraps the hint for the new width; the page text is rewrapped by drawText on the next
        // paint anyway.
        hintLines = TextUtil.wrapText(scrollHint, null, screenWidth - 8);
    }

    /**
     * Sets up a one-message purchase in mode 2: s is the message body, s1 its number, s2 its info,
     * s3 the title and s4 the progress key. It opens the confirmation page directly with no
     * network check.
     */
    public final void initSend(String s, String s1, String s2, String s3, String s4, FlowListener flowlistener)
    {
        mode = 2;
        listener = flowlistener;
        title = s3;
        texts = (new String[] {
            s
        });
        numbers = (new String[] {
            s1
        });
        infos = (new String[] {
            s2
        });
        state = 4;
        gateKey = s4;
        // Resumes from the stored count for s4, or from 0 when nothing is stored.
        index = (byte)getSentCount(s4);
    }

    /**
     * Multi-message purchase. s, s1 and s2 give the precmd, number and info of each message, between commas; s3
     * to s8 are joined into the command text; s6 is the progress key; s9 is the title.
     */
    public final void initGate(int i, String s, String s1, String s2, String s3, String s4, String s5,
                               String s6, String s7, String s8, String s9, FlowListener flowlistener)
    {
        // One message each between commas.
        String as[] = TextUtil.splitText(s, ",");
        String as1[] = TextUtil.splitText(s1, ",");
        String as2[] = TextUtil.splitText(s2, ",");
        String as3[] = {
            s3
        };
        String as4[] = {
            s4
        };
        String as5[] = {
            s5
        };
        String as6[] = {
            s6
        };
        String actualgate[] = {
            s7
        };
        String actualcode[] = {
            s8
        };
        String as9[] = {
            s9
        };
        mode = 1;
        listener = flowlistener;
        title = as9[0];
        // Builds the shared message body from the parts, with s8 left out when null. For example,
        // s3 "P", s4 "V", s5 "X", s6 "K", s7 "G" and s8 null give "DPVXSKG".
        texts = (new String[] {
            (new StringBuffer("D")).append(as3[0]).append(as4[0]).append(as5[0]).append("S").append(as6[0]).append(actualgate[0]).append(actualcode[0] != null ? actualcode[0] : "").toString()
        });
        partnerId = as3[0];
        serviceId = as4[0];
        index = (byte)getSentCount(as6[0]);
        retryCount = 0;
        gateKey = as6[0];
        precmds = as;
        numbers = as1;
        infos = as2;
        // With autoCheck false, the lookup is skipped. Otherwise loadTextsFor replaces the three
        // lists from any cached record for channel i, and returns true only when that record is
        // selected; only in that case does the flow skip the request.
        if(autoCheck && !loadTextsFor(i))
        {
            state = 1;
            // A new ConnectCallback is created for each initGate call; retries from state 3 reuse
            // it.
            sender = new ConnectCallback(this);
            sender.channel = i;
            sender.setCancelled(false);
            sender.request(as3[0], as4[0], i);
        } else
        {
            state = 4;
        }
    }

    private final void loadRecords()
    {
        Object obj = null;
        byte abyte0[] = null;
        try
        {
            RecordStore recordstore = null;
            // Opens the store without creating it, so when it is missing,
            // RecordStoreNotFoundException is caught silently and records keeps its old value.
            recordstore = RecordStore.openRecordStore(gateStoreName, false);
            if(recordstore != null)
            {
                RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
                // Reads only the first record; saveRecords always leaves exactly one.
                if(recordenumeration.hasNextElement())
                    abyte0 = recordstore.getRecord(recordenumeration.nextRecordId());
            }
            if(recordstore != null)
                recordstore.closeRecordStore();
        }
        catch(RecordStoreFullException recordstorefullexception)
        {
            recordstorefullexception.printStackTrace();
        }
        catch(RecordStoreNotFoundException recordstorenotfoundexception) { }
        catch(RecordStoreException recordstoreexception) { }
        if(abyte0 != null)
        {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            try
            {
                // The layout is a signed byte count, then for each entry an int id and a UTF
                // string. For example, a count of 2 is followed by two (int, UTF) pairs.
                byte byte0 = datainputstream.readByte();
                if(byte0 > 0)
                {
                    records = new Vector();
                    for(int i = 0; i < byte0; i++)
                    {
                        ItemRecord itemrecord = new ItemRecord(this);
                        itemrecord.id = datainputstream.readInt();
                        itemrecord.text = datainputstream.readUTF();
                        // Records read here are never selected, so loadTextsFor returns false for
                        // them.
                        itemrecord.selected = false;
                        records.addElement(itemrecord);
                    }

                } else
                {
                    // A count of zero or less, including a byte that overflowed past 127, clears
                    // the cache.
                    records = null;
                }
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
    }

    /**
     * Finds the first record whose id equals the channel and reads the precmd, number and info
     * lists from its text using the given start and "end" markers. The static lists are replaced
     * even when the record is not selected; the method returns false when no record matches.
     */
    private static boolean loadTextsFor(int channel)
    {
        boolean flag = false;
        for(int i = 0; records != null && i < records.size(); i++)
        {
            ItemRecord itemrecord = (ItemRecord)records.elementAt(i);
            if(itemrecord.id != channel)
                continue;
            precmds = TextUtil.readList(itemrecord.text, "precmd:", "end", null);
            numbers = TextUtil.readList(itemrecord.text, "number:", "end", null);
            infos = TextUtil.readList(itemrecord.text, "info:", "end", null);
            if(itemrecord.selected)
                flag = true;
            break;
        }

        return flag;
    }

    private int getSentCount(String actualcode)
    {
        // Linear search that returns the count for the first matching key, or 0 when there are no
        // keys or no match.
        for(int i = 0; savedKeys != null && i < savedKeys.length; i++)
            if(savedKeys[i].equals(actualcode))
                return savedCounts[i];

        return 0;
    }

    private void saveSentCount(String actualcode, int i)
    {
        boolean flag = false;
        // Updates every entry equal to the key; a new key is appended to both arrays together so
        // they stay parallel.
        for(int j = 0; savedKeys != null && j < savedKeys.length; j++)
            if(savedKeys[j].equals(actualcode))
            {
                savedCounts[j] = (byte)i;
                flag = true;
            }

        if(!flag)
        {
            savedKeys = TextUtil.append(savedKeys, actualcode);
            savedCounts = TextUtil.append(savedCounts, (byte)i);
        }
        RecordStore recordstore = null;
        byte abyte0[] = null;
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Writes a byte count, then a UTF key and a byte count for each entry, printing each
            // pair to standard output.
            dataoutputstream.writeByte(savedKeys.length);
            for(int k = 0; k < savedKeys.length; k++)
            {
                dataoutputstream.writeUTF(savedKeys[k]);
                dataoutputstream.writeByte(savedCounts[k]);
                System.out.println((new StringBuffer("\u8BB0\u5F55")).append(savedKeys[k]).append(",").append(savedCounts[k]).toString());
            }

            abyte0 = bytearrayoutputstream.toByteArray();
            // Opening with create=true first makes sure deleteRecordStore finds the store.
            // Deleting and then reopening leaves an empty store, so after addRecord it holds
            // exactly one record.
            recordstore = RecordStore.openRecordStore(sendTimesStorename, true);
            recordstore.closeRecordStore();
            RecordStore.deleteRecordStore(sendTimesStorename);
            recordstore = RecordStore.openRecordStore(sendTimesStorename, true);
        }
        catch(RecordStoreFullException recordstorefullexception)
        {
            recordstorefullexception.printStackTrace();
        }
        catch(RecordStoreNotFoundException recordstorenotfoundexception) { }
        catch(RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        try
        {
            // If an earlier step failed, recordstore or abyte0 can be null; the resulting
            // exception is caught and printed, and nothing is written.
            recordstore.addRecord(abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Reads the same layout that saveSentCount writes, taking only the first record of the
     * sendtimes store; a missing store leaves both arrays as they were.
     */
    private final void loadSentCounts()
    {
        Object obj = null;
        byte abyte0[] = null;
        try
        {
            RecordStore recordstore = null;
            recordstore = RecordStore.openRecordStore(sendTimesStorename, false);
            if(recordstore != null)
            {
                RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
                if(recordenumeration.hasNextElement())
                    abyte0 = recordstore.getRecord(recordenumeration.nextRecordId());
            }
            if(recordstore != null)
                recordstore.closeRecordStore();
        }
        catch(RecordStoreFullException recordstorefullexception)
        {
            recordstorefullexception.printStackTrace();
        }
        catch(RecordStoreNotFoundException recordstorenotfoundexception) { }
        catch(RecordStoreException recordstoreexception) { }
        if(abyte0 != null)
        {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            try
            {
                byte byte0 = datainputstream.readByte();
                if(byte0 > 0)
                {
                    for(int i = 0; i < byte0; i++)
                    {
                        // Appends to the existing arrays, which are still null when the
                        // constructor calls this method.
                        savedKeys = TextUtil.append(savedKeys, datainputstream.readUTF());
                        savedCounts = TextUtil.append(savedCounts, datainputstream.readByte());
                    }

                } else
                {
                    savedKeys = null;
                    savedCounts = null;
                }
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
    }

    // 闭包
    static Vector getRecords() {
        // Returns the shared static list itself, so changes made through it are seen by every
        // instance.
        return records;
    }

    /**
     * Replaces the cache for all instances; a constructor reloads from the store only while it is
     * null or empty.
     */
    static void setRecords(Vector records) {
        GameUpdateScreen.records = records;
    }

    /**
     * The screen argument only supplies the store name. The method writes the layout loadRecords
     * reads, but the selected flag is not stored.
     */
    static void saveRecords(GameUpdateScreen screen) {
        GameUpdateScreen acinstance = screen;
        RecordStore recordstore = null;
        byte abyte0[] = null;
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            if(records == null || records.size() == 0)
            {
                // A count of 0 is read back by loadRecords as a null cache.
                dataoutputstream.writeByte(0);
            } else
            {
                // writeByte keeps only the low 8 bits, so a list of more than 127 entries reads
                // back as a count of zero or less, and the cache loads as null.
                dataoutputstream.writeByte(records.size());
                for(int i = 0; i < records.size(); i++)
                {
                    ItemRecord itemrecord = (ItemRecord)records.elementAt(i);
                    dataoutputstream.writeInt(itemrecord.id);
                    dataoutputstream.writeUTF(itemrecord.text);
                }

            }
            abyte0 = bytearrayoutputstream.toByteArray();
            // Uses the same create, delete and reopen sequence as saveSentCount, leaving one
            // record in the store.
            recordstore = RecordStore.openRecordStore(acinstance.gateStoreName, true);
            recordstore.closeRecordStore();
            RecordStore.deleteRecordStore(acinstance.gateStoreName);
            recordstore = RecordStore.openRecordStore(acinstance.gateStoreName, true);
        }
        catch(RecordStoreFullException recordstorefullexception)
        {
            recordstorefullexception.printStackTrace();
        }
        catch(RecordStoreNotFoundException recordstorenotfoundexception) { }
        catch(RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        try
        {
            recordstore.addRecord(abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * The screen argument is not used; the lookup works only on the static records.
     */
    static boolean loadTextsFromRecord(GameUpdateScreen screen, int channel) {
        return loadTextsFor(channel);
    }

    /**
     * state is static, so this changes the page shown by every instance.
     */
    static void setState(byte newState) {
        GameUpdateScreen.state = newState;
    }

    static String getGateKey(GameUpdateScreen screen) {
        return (screen.gateKey);
    }

    static int getSentCountFor(GameUpdateScreen screen, String actualcode) {
        return screen.getSentCount(actualcode);
    }

    /**
     * Sets the resume position directly without writing it to the sendtimes store.
     */
    static void setIndex(GameUpdateScreen screen, byte byte0) {
        screen.index = byte0 ;
    }
}
