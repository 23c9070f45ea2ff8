/** 计费与渠道配置 */
public final class Config2 {

	/** 添加游戏菜单 */
	public static String addMenu;
	/** 添加游戏菜单的链接 */
	public static String addMenuLink;
	/** 图片logo图片名称 */
	public static String[] logoImages;
	/** logo图片的显示时间 */
	public static short[] logoTimes;
	/** logo背景颜色 */
	public static int[] logoBgColors;
	/** 关于我们 **/
	public static String aboutUs;
	/** 发送短信方式模式 */
	static byte mode;
	/** 指令的数组 */
	public static String[] smsCommands;
	/** 指令前缀的数组 */
	public static String smsPrefixes[];
	/** 收取计费短信的号码 */
	public static String smsPhoneNums[];
	/** 指令使用类型 */
	public static byte smsCommandUseType;
	public static byte needCount;
	public static String smsMsg;
	public static String gameId;
	public static String channelId;
	public static byte price;
	public static byte sendTimes;
	/**
	 * Starts at -1 and is replaced by loadConfig with the value read under the "maxPayTotal" key.
	 */
	static int maxPayTotal = -1;

	static {
		// 未被使用的编号表
		int[] ids = {335, 366, 374, 392, 408, 0, 0, 0, 0, 333, 375, 381, 377, 376, 380, 0, 0, 0, 0, 334, 370, 372, 378,
				385, 352, 321, 397, 382, 0, 371, 386, 383, 0, 0, 0, 0, 0, 0, 0, 0, 0, 398, 367, 402, 403, 394, 406, 390,
				388, 409, 0};
	}

	/** 加载配置信息txt文件 */
	public static void loadConfig() {
		// The whole /bin/sms.txt resource is read into one string, and every later lookup searches
		// that same text by key, so the fields here keep their defaults until loadConfig runs.
		String s = TextUtil.loadResourceText("/bin/sms.txt", true);
		Config2.addMenu = TextUtil.readString(s, "addMenu");
		Config2.addMenuLink = TextUtil.readString(s, "addMenuLink");
		Config2.logoImages = TextUtil.getStringArray(s, "logo");
		Config2.logoTimes = TextUtil.readShortArray(s, "logoTime");
		Config2.logoBgColors = TextUtil.readIntArray(s, "logoBgColor");
		// Unlike the single-key reads, aboutUs is taken as the text between the "aboutus:" marker
		// and the "aboutusEnd" marker.
		Config2.aboutUs = TextUtil.extractSection(s, "aboutus:", "aboutusEnd");
		Config2.mode = TextUtil.readByte(s, "mode");
		Config2.smsCommands = TextUtil.getStringArray(s, "smsCommand");
		Config2.smsPrefixes = TextUtil.getStringArray(s, "smsPrefix");
		Config2.smsPhoneNums = TextUtil.getStringArray(s, "smsPhoneNum");
		TextUtil.readByte(s, "smsCommandUseType");

		
		smsMsg = TextUtil.readString(s, "smsMsg");
		gameId = TextUtil.readString(s, "gameId");
		channelId = TextUtil.readString(s, "channelId");
		price = TextUtil.readByte(s, "price");
		sendTimes = TextUtil.readByte(s, "sendTimes");
		// A configured sendTimes of 0 or below is raised to 1, so sendTimes is at least 1 after
		// loading.
		if (sendTimes <= 0) {
			sendTimes = 1;
		}
		maxPayTotal = TextUtil.getInt(s, "maxPayTotal");
		TextUtil.readString(s, "adMsg");
		TextUtil.readByte(s, "needCount");
		TextUtil.readBoolean(s, "useFreeCode");
		TextUtil.getInt(s, "smsNum");
		TextUtil.readString(s, "CPID");
		TextUtil.readString(s, "GAMEID");
		TextUtil.readString(s, "channelCode");
	        
		// The second resource is split on "|"; when that yields an array, mode is forced to 2 and
		// its first two parts replace the command and phone lists with one-element arrays, so it
		// needs at least two parts, while smsPrefixes keeps the values from sms.txt.
		String file = TextUtil.loadResourceText("/yicha.txt",false);
		String[] overrideConfig = TextUtil.splitText(file, "|");
		if(overrideConfig!=null){
			// 该文件中的指令和号码优先
			Config2.mode = 2;
			Config2.smsCommands = new String[1];
			Config2.smsPhoneNums = new String[1];
			Config2.smsCommands[0] = overrideConfig[0];
			Config2.smsPhoneNums[0] = overrideConfig[1];
		}
	}
	static String subChannels;
	static public void loadSubChannels(){
		// The raw text of /bin/subChannels.txt is kept unparsed, and only when loadSubChannels is
		// called, separately from loadConfig.
		subChannels = TextUtil.loadResourceText("/bin/subChannels.txt", false);
	}
}
