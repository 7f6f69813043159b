/**
 * Arrays here are read by index, so order matters. skillNames[i] belongs to unitTypes[i].
 * missionNames, missionDescriptions and missionResults each hold ten entries for the same mission
 * index, so a new mission goes into all three at the same position. The first two skill names
 * carry a trailing space, which pads their three characters to the four-character width of the
 * others.
 */
class GameText {

    // Unit types
    public static final String[] unitTypes = {"战士", "狙击手", "工程兵", "特种兵", "医疗兵"};

    // Skill names
    public static final String[] skillNames = {"手榴弹 ", "狙击枪 ", "工程炸药", "穿透门窗", "治疗队友"};

    // Armor types
    public static final String[] armorTypes = {"钢盔", "防弹背心", "防弹衣"};

    // Weapon types
    public static final String[] weaponTypes = {"手榴弹", "狙击枪", "炸药"};

    // UI strings
    public static final String thanksText = "谢谢您的支持！";
    public static final String passwordPrefix = "口令：";
    /**
     * MissionTest tells follow mode from cover mode by searching the painted screen for this text
     * and for 掩护. Changing either text means changing those assertions too.
     */
    public static final String followCommand = "跟随";
    /**
     * MissionTest presses 0 once and expects coverMode and 掩护 on screen, then presses 0 again and
     * expects 跟随 back.
     */
    public static final String coverCommand = "掩护";
    public static final String specialLabel = "特技：";
    public static final String protectLabel = "保护：";
    public static final String playCommand = "播放";
    /**
     * MenuTest's settings screen shows 选择 on its second line, a line that matches both this
     * constant and selectLabel.
     */
    public static final String selectCommand = "选择";
    public static final String helpCommand = "帮助";
    /**
     * MenuTest expects 退出 as the last line of the main menu and as the title of the farewell
     * screen, comparing whole screens as literal text.
     */
    public static final String exitCommand = "退出";
    /**
     * MenuTest expects 返回 right after the title on the settings screen, the reset confirmation and
     * a help topic screen.
     */
    public static final String backCommand = "返回";
    /**
     * MissionTest expects 菜单 after 重新开始 on the loss screen and after 继续 on the win screen,
     * compared as whole lines.
     */
    public static final String menuCommand = "菜单";
    public static final String allDeadText = "所有队员死亡";
    /**
     * Same text as selectCommand but a separate constant, so either can change alone.
     */
    public static final String selectLabel = "选择";
    public static final String cancelCommand = "取消";
    /**
     * MissionTest checks that the win screen and the next-mission screen start with the mission
     * name, then 继续, then 菜单.
     */
    public static final String continueCommand = "继续";
    public static final String selectSquadText = "选择小队";
    public static final String okCommand = "确认";
    /**
     * The same text opens restartTaskCommand. The in-game menu that MissionTest checks shows 重新开始
     * directly above 主菜单.
     */
    public static final String restartCommand = "重新开始";
    /**
     * In MenuTest, a saved record whose second byte is 1 opens settings showing this label. One
     * left soft press then shows easyLabel and stores 0 in that byte.
     */
    public static final String hardLabel = "难度: 高";
    /**
     * The ASCII colon and space must match hardLabel's, since both MenuTest and MissionTest search
     * the painted screen for the full label.
     */
    public static final String easyLabel = "难度: 低";
    public static final String restartTaskCommand = "重新开始任务";
    public static final String mainMenuCommand = "主菜单";
    public static final String changeTaskCommand = "更换任务";
    /**
     * All three time labels start with the "~ ~" prefix also used in the mission and story texts.
     * Keep it when editing them.
     */
    public static final String bestTimeLabel = "~ ~" + "\u6700\u597d\u7684\u65f6\u95f4: ";
    /**
     * Both parts are literals, so the concatenation is folded at compile time and each label stays
     * one constant string.
     */
    public static final String newTimeLabel = "~ ~" + "\u65b0\u7684\u65f6\u95f4: ";
    public static final String timeLabel = "~ ~" + "\u65f6\u95f4: ";
    public static final String resetGameCommand = "重置游戏";
    /**
     * MenuTest's reset confirmation screen lists 确定 above 返回.
     */
    public static final String confirmCommand = "确定";

    // Mission names (10 missions)
    public static final String[] missionNames = {
        "D日",
        "解救人质",
        "交通枢纽",
        "水坝",
        "幼法拉底河",
        "集市",
        "鼠疫",
        "化学工程",
        "核武器基地",
        "巴格达"
    };

    // Mission descriptions (10 missions)
    public static final String[] missionDescriptions = {
        "一伙恐怖分子 ~绑架了20名人 ~质，你要最快 ~时间内穿过恐 ~怖分子控制的 ~地区，到达集 ~结地点。~ ~推荐使用：战 ~士、工程兵、 ~特种兵。",
        "要快到达目的 ~地，这里是恐 ~怖份子最集中 ~的地区，你要 ~尽量消灭恐怖 ~分子，为营救 ~人质打下基础。~ ~推荐使用：战 ~士、狙击手、 ~医疗兵。",
        "恐怖分子控制 ~了一座桥梁， ~企图拦截国际 ~红十字的救援 ~物资。你要突 ~击桥梁，歼灭 ~恐怖分子，控 ~制局势，等待 ~空军的空中支 ~援。~ ~推荐使用：战 ~士、狙击手、 ~特种兵。",
        "沙漠腹地的一 ~座水坝，是恐 ~怖分子训练基 ~地的重要的能 ~源据点，为他 ~们提供必要的 ~电力。你要带 ~领小分队的人 ~员，炸毁发电 ~机组，破坏他 ~们的能源供给 ~。~ ~推荐使用：工 ~程兵、特种兵 ~、医疗兵。",
        "幼法拉底河穿 ~越中东地区， ~是联系中东各 ~国的通道，恐 ~怖分子控制着 ~这个地区，你 ~要消灭这里的 ~恐怖分子，恢 ~复往日的通道 ~。~ ~推荐使用：战 ~士、狙击手、医疗兵。",
        "阿富汗喀布尔 ~集市中聚集了 ~很多敌人，你 ~要消灭敌人， ~并到达集合地 ~点。~ ~推荐使用：战 ~士、狙击手、 ~医疗兵。",
        "行动代号--鼠 ~疫，喀布尔的 ~附近的山洞是 ~恐怖分子的重 ~要老巢之一， ~你要带领队员 ~们，深入敌巢 ~，歼灭敌人。~ ~推荐使用：战 ~士、特种兵、 ~医疗兵。",
        "这里是恐怖分 ~子生产化学武 ~器的工厂，你 ~的任务是占领 ~并破坏他，这 ~里敌人不少， ~你一定要完成 ~任务。~ ~推荐使用：工 ~程兵、狙击手 ~、特种兵。",
        "恐怖分子掌握 ~了核子武器， ~他们企图发射 ~核弹打击欧洲 ~，你要袭击他 ~们的发射场， ~破坏他们的发 ~射计划和核子 ~武器。~ ~推荐使用：战 ~士、特种兵、 ~医疗兵。",
        "巴格达受到打 ~击，但是仍有 ~不少武装力量 ~在进行巷战， ~清除他们。~ ~推荐使用：战 ~士、特种兵、 ~工程兵",
    };

    // Mission results (10 missions)
    public static final String[] missionResults = {
        "恭喜你，这次 ~任务完成的非 ~常好！但这仅 ~仅是刚刚开始 ~。",
        "恐怖分子没有 ~想到，居然有 ~人能进入他们 ~的腹地，把人 ~质救走。太精 ~彩了!",
        "空降兵马上就 ~到，你做的不 ~错！这里就交 ~给我们了!",
        "太好了，没有 ~了电力，他们 ~的实力受到很 ~大的打击，我 ~们要进对他们 ~进行下一步行 ~动了。",
        "通道终于通畅 ~了，现在我们 ~的补给和运输 ~都正常了，这 ~是你的功劳。",
        "这次行动对恐 ~怖分子造成了 ~很大的打击， ~干的不错。",
        "又端掉了一个 ~恐怖分子的重 ~要据点，你是 ~反恐部队的精 ~英。",
        "完成袭击化学 ~工厂的任务真 ~的很精彩，你 ~又拯救了不少 ~无辜者的性命。",
        "你出色的完成 ~了任务，又一 ~次从核子武器 ~下拯救了世界 ~!",
        "你又一次完成 ~了任务！这是 ~你最出色的一 ~次行动，历史 ~会记住你的!",
    };

    // Help topic titles
    public static final String[] menuTitles = {"背景", "任务", "战斗", "兵种介绍", "注意事项", "操作方式", "关于"};

    /**
     * Seven entries, one for each menuTitles topic in the same order, so storyTexts[i] is the body
     * for menuTitles[i]. Both arrays must stay the same length.
     */
    public static final String[] storyTexts = {
        "2005年7月4日 ~14：00，中东 ~某国，恐怖分 ~子劫持了20个 ~人质。~ ~2005年7月4日 ~15：00，一架 ~装载了海豹突 ~击队的运输机 ~从美国空军基 ~地起飞...",
        "游戏包含一系 ~列的任务。每 ~个任务中，你 ~要组成一支队 ~伍到达红旗集 ~合点。除去敌 ~人，你还会碰~到需要去除的 ~障碍物，系统 ~会记录任务完 ~成时间。",
        "每个任务你要 ~选3个战士为 ~一队战斗中， ~你只能控制1 ~个战士，其他 ~战士会跟随你 ~。不同兵种特 ~技不同，你可 ~以在控制他们 ~的时候使用。",
        "战士 ~技能为投掷手 ~榴弹； ~狙击手~技能为向最近 ~敌人射击； ~工程兵 ~技能为安置炸 ~药； ~特种兵 ~技能为穿透门 ~窗； ~医疗兵 ~技能为治疗伤 ~者；",
        "在战斗中要保 ~留一些兵种， ~如炸毁门、坦 ~克就必须有工 ~程兵或战士。 ~医疗兵必需选 ~中治疗特技并 ~接触队友。",
        "数字键1,2,3, ~4,6,7,8,9为 ~移动，数字键5 ~为开枪数字键 ~0为改变命令 ~模式，*键为 ~使用特殊武器 ~#键为变换兵 ~种，右软键为 ~返回菜单。",
        "游戏名称： ~三角洲特种部队~游戏版本： ~V1.0.0  ~服务提供商： ~示例公司 ~客服电话： ~000-00000000  ~客服Email： ~service@games ~.example",
    };
}
