/*
 * Holds a mode switch that goes into save data as a single boolean, while four static flags mirror
 * it for other code to read.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 模式开关状态，随存档读写
 */
public final class BattleData {
    /**
     * Only modeOn goes into the save. The four other flags are always set together from it by
     * startIntro or stopIntro.
     */
    private static boolean modeOn = false;
    static boolean normalAllowed = true;
    static boolean modeActive = false;
    static boolean normalVisible = true;
    static boolean normalEnabled = true;

    public static void startIntro() {
    	modeOn = true;
    	normalAllowed = false;
    	modeActive = true;
    	normalVisible = false;
    	normalEnabled = false;
    }
    
    public static void stopIntro() {
    	modeOn = false;
    	normalAllowed = true;
    	modeActive = false;
    	normalVisible = true;
    	normalEnabled = true;
    }
    
    public static void reset() {
        BattleData.stopIntro();
    }
    
    public static void save(final DataOutputStream dos) {
        try {
            dos.writeBoolean(modeOn);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static void load(final DataInputStream dis) {
        try {
            // The value read lands in modeOn, then startIntro or stopIntro sets all five fields.
            // load must therefore read exactly where save wrote its one boolean, and a failed read
            // is printed and changes nothing.
            if (modeOn = dis.readBoolean()) {
                startIntro();
            }
            else {
                stopIntro();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
