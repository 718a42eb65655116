package com.ralteto.blog;

public final class R {
  public static final class anim {
    public static final int fragment_exit=0x7f010007;

    public static final int fragment_fade_in=0x7f010006;

    public static final int skeleton_shimmer=0x7f010008;

    private anim() {}
  }

  public static final class animator {
    public static final int skeleton_alpha_pulse=0x7f020000;

    private animator() {}
  }

  public static final class color {
    public static final int black=0x7f030000;

    public static final int primary=0x7f030001;

    public static final int primary_dark=0x7f030002;

    public static final int purple_200=0x7f030003;

    public static final int purple_500=0x7f030004;

    public static final int purple_700=0x7f030005;

    public static final int splash_background=0x7f030006;

    public static final int teal_200=0x7f030007;

    public static final int teal_700=0x7f030008;

    public static final int white=0x7f030009;

    private color() {}
  }

  public static final class dimen {
    public static final int skeleton_radius=0x7f040000;

    private dimen() {}
  }

  public static final class drawable {
    public static final int border_selected=0x7f050000;

    public static final int bulk_btn_selector=0x7f050001;

    public static final int bulk_btn_text_selector=0x7f050002;

    public static final int download_progress_bar=0x7f050003;

    public static final int fab_button_background=0x7f050004;

    public static final int ic_download_done=0x7f050005;

    public static final int ic_tab_home=0x7f050006;

    public static final int ic_tab_home_selected=0x7f050007;

    public static final int ic_tab_items=0x7f050008;

    public static final int ic_tab_items_selected=0x7f050009;

    public static final int ic_tab_news=0x7f05000a;

    public static final int ic_tab_news_selected=0x7f05000b;

    public static final int offline_banner_bg=0x7f05000c;

    public static final int tab_active_bg=0x7f05000d;

    public static final int tab_active_border=0x7f05000e;

    public static final int tab_bottom_bar=0x7f05000f;

    public static final int timer_bg=0x7f050010;

    private drawable() {}
  }

  public static final class font {
    public static final int lxgw_wenkai_tc_regular=0x7f060000;

    private font() {}
  }

  public static final class id {
    public static final int BtnBulkAction=0x7f070000;

    public static final int LinearLayoutSelectActions=0x7f070001;

    public static final int ViewPagerMain=0x7f070002;

    public static final int aboutLink=0x7f070003;

    public static final int actionCraftActual=0x7f070004;

    public static final int actionCraftDryRun=0x7f070005;

    public static final int alphaInputLayout=0x7f070006;

    public static final int applyProfileBtn=0x7f070007;

    public static final int appsListLayout=0x7f070008;

    public static final int backgroundBlendToggle=0x7f070009;

    public static final int btnAdvancedSettings=0x7f07000a;

    public static final int btnAlphaEdit=0x7f07000b;

    public static final int btnApply=0x7f07000c;

    public static final int btnCancel=0x7f07000d;

    public static final int btnCheckUpdate=0x7f07000e;

    public static final int btnConfirm=0x7f07000f;

    public static final int btnDeselectAll=0x7f070010;

    public static final int btnDynamicControl=0x7f070011;

    public static final int btnGrant=0x7f070012;

    public static final int btnGrantShizuku=0x7f070013;

    public static final int btnHideSystemApps=0x7f070014;

    public static final int btnPrivacy=0x7f070015;

    public static final int btnReset=0x7f070016;

    public static final int btnSaveProfile=0x7f070017;

    public static final int btnSelectAll=0x7f070018;

    public static final int btnSettings=0x7f070019;

    public static final int btnStartQuiz=0x7f07001a;

    public static final int btnStartTest=0x7f07001b;

    public static final int btnToggleCrafting=0x7f07001c;

    public static final int btnToggleDebug=0x7f07001d;

    public static final int btnToggleTarget=0x7f07001e;

    public static final int btnTool=0x7f07001f;

    public static final int btnToolOptimization=0x7f070020;

    public static final int close_button=0x7f070021;

    public static final int closeBtn=0x7f070022;

    public static final int confirmInputLayout=0x7f070023;

    public static final int container=0x7f070024;

    public static final int craftPanel=0x7f070025;

    public static final int craftSearchInput=0x7f070026;

    public static final int crashInfo=0x7f070027;

    public static final int customosFeatureSwitches=0x7f070028;

    public static final int customosTargetConfig=0x7f070029;

    public static final int doubleTapRefreshToggle=0x7f07002a;

    public static final int edDisplaySize=0x7f07002b;

    public static final int edTestMultiplier=0x7f07002c;

    public static final int editWidth=0x7f07002d;

    public static final int etInputText=0x7f07002e;

    public static final int etQuizCount=0x7f07002f;

    public static final int exOS14_AllowJustHume=0x7f070030;

    public static final int exOS14_CompleteBackground=0x7f070031;

    public static final int exOS14_DimPanels=0x7f070032;

    public static final int exOS14_DimRecents=0x7f070033;

    public static final int exOS14_OverviewPanels=0x7f070034;

    public static final int exOS14_OverviewStyle=0x7f070035;

    public static final int exOS14_WindowAni=0x7f070036;

    public static final int exOS15_VerticalSlide=0x7f070037;

    public static final int exOS_AllowSlideNotify=0x7f070038;

    public static final int exOS_HyperBootAni=0x7f070039;

    public static final int exOS_HyperBootMusic=0x7f07003a;

    public static final int extraListLayout=0x7f07003b;

    public static final int fab=0x7f07003c;

    public static final int fabProgressBar=0x7f07003d;

    public static final int floatingGpuControl=0x7f07003e;

    public static final int fragment_container=0x7f07003f;

    public static final int gallery=0x7f070040;

    public static final int gridOptions=0x7f070041;

    public static final int ivFrozenStatus=0x7f070042;

    public static final int layoutStatsHeader=0x7f070043;

    public static final int layoutTargetConfig=0x7f070044;

    public static final int liquidGlassToggle=0x7f070045;

    public static final int llColdStartHead=0x7f070046;

    public static final int loadingContainer=0x7f070047;

    public static final int logcat=0x7f070048;

    public static final int loopCountInputLayout=0x7f070049;

    public static final int manualLinkInput=0x7f07004a;

    public static final int menu_feedback=0x7f07004b;

    public static final int menu_source=0x7f07004c;

    public static final int navHome=0x7f07004d;

    public static final int navItems=0x7f07004e;

    public static final int navNews=0x7f07004f;

    public static final int nestedScrollView=0x7f070050;

    public static final int offlineIndicator=0x7f070051;

    public static final int offlinePage=0x7f070052;

    public static final int onlineIndicator=0x7f070053;

    public static final int optionsList=0x7f070054;

    public static final int pageTitle=0x7f070055;

    public static final int polaroidViewUrl=0x7f070056;

    public static final int policyContent=0x7f070057;

    public static final int progressBar=0x7f070058;

    public static final int progressBottom=0x7f070059;

    public static final int questionText=0x7f07005a;

    public static final int questionWebView=0x7f07005b;

    public static final int radio_dark=0x7f07005c;

    public static final int radio_light=0x7f07005d;

    public static final int radio_system=0x7f07005e;

    public static final int recyclerView=0x7f07005f;

    public static final int retryBtn=0x7f070060;

    public static final int rgTheme=0x7f070061;

    public static final int rlActions=0x7f070062;

    public static final int rvCraftEntries=0x7f070063;

    public static final int rvStats=0x7f070064;

    public static final int rvTasks=0x7f070065;

    public static final int sidebar_button=0x7f070066;

    public static final int sideloading=0x7f070067;

    public static final int skeletonBanner=0x7f070068;

    public static final int skeletonImageRow=0x7f070069;

    public static final int skeletonLinkCard=0x7f07006a;

    public static final int skeletonNewsLinkRow=0x7f07006b;

    public static final int skeletonPolaroidRow=0x7f07006c;

    public static final int skeletonTextRows=0x7f07006d;

    public static final int skeletonTimeline=0x7f07006e;

    public static final int skeletonVideoCard=0x7f07006f;

    public static final int splashBackground=0x7f070070;

    public static final int targetInputLayout=0x7f070071;

    public static final int targetSizeGroup=0x7f070072;

    public static final int target_row=0x7f070073;

    public static final int tasksContent=0x7f070074;

    public static final int tasksEmpty=0x7f070075;

    public static final int three_button_container=0x7f070076;

    public static final int tvAdbStep1Text=0x7f070077;

    public static final int tvAdbStep2Text=0x7f070078;

    public static final int tvAppDescription=0x7f070079;

    public static final int tvAppsMessage=0x7f07007a;

    public static final int tvApps_frozen=0x7f07007b;

    public static final int tvApps_preinstall=0x7f07007c;

    public static final int tvApps_running=0x7f07007d;

    public static final int tvApps_state_frozen=0x7f07007e;

    public static final int tvApps_state_running=0x7f07007f;

    public static final int tvApps_unfrozen=0x7f070080;

    public static final int tvApps_user_app=0x7f070081;

    public static final int tvColdHead=0x7f070082;

    public static final int tvDynamicControlStatus=0x7f070083;

    public static final int tvEditWidthHint=0x7f070084;

    public static final int tvFrozen=0x7f070085;

    public static final int tvFrozenCount=0x7f070086;

    public static final int tvHomeIntro=0x7f070087;

    public static final int tvLastWarm=0x7f070088;

    public static final int tvMessage=0x7f070089;

    public static final int tvOnlyApps=0x7f07008a;

    public static final int tvOnlyGames=0x7f07008b;

    public static final int tvPresetName=0x7f07008c;

    public static final int tvPrivacyPolicyContent=0x7f07008d;

    public static final int tvQuestion=0x7f07008e;

    public static final int tvRecommend=0x7f07008f;

    public static final int tvSearchCount=0x7f070090;

    public static final int tv_ac=0x7f070091;

    public static final int update_button=0x7f070092;

    public static final int url_input=0x7f070093;

    public static final int versionText=0x7f070094;

    public static final int videoView=0x7f070095;

    public static final int warm=0x7f070096;

    public static final int warmCount=0x7f070097;

    public static final int webview=0x7f070098;

    public static final int webviewContainer=0x7f070099;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main=0x7f080000;

    public static final int activity_splash=0x7f080001;

    public static final int bottom_sheet_target_size=0x7f080002;

    public static final int bottom_sheet_tool_optimization=0x7f080003;

    public static final int dialog_command=0x7f080004;

    public static final int dialog_confirm=0x7f080005;

    public static final int dialog_crafting=0x7f080006;

    public static final int dialog_download_confirm=0x7f080007;

    public static final int dialog_privacy_policy=0x7f080008;

    public static final int dialog_update=0x7f080009;

    public static final int fragment_about=0x7f08000a;

    public static final int fragment_debug=0x7f08000b;

    public static final int fragment_downloader=0x7f08000c;

    public static final int fragment_external_webview=0x7f08000d;

    public static final int fragment_home=0x7f08000e;

    public static final int fragment_items_offline=0x7f08000f;

    public static final int fragment_launch_stats=0x7f080010;

    public static final int fragment_webview=0x7f080011;

    public static final int item_crafting_material=0x7f080012;

    public static final int item_daily_stat_row=0x7f080013;

    public static final int item_download_task=0x7f080014;

    public static final int item_news_card=0x7f080015;

    public static final int item_search_result=0x7f080016;

    public static final int layout_polaroid_timeline=0x7f080017;

    private layout() {}
  }

  public static final class menu {
    public static final int menu_bottom_nav=0x7f090000;

    public static final int menu_main=0x7f090001;

    private menu() {}
  }

  public static final class mipmap {
    public static final int ic_launcher=0x7f0a0000;

    public static final int ic_launcher_background=0x7f0a0001;

    public static final int ic_launcher_foreground=0x7f0a0002;

    public static final int ic_launcher_round=0x7f0a0003;

    public static final int xdfontlogo=0x7f0a0004;

    private mipmap() {}
  }

  public static final class raw {
    public static final int splash_video=0x7f0b0000;

    private raw() {}
  }

  public static final class string {
    public static final int app_name=0x7f0c0000;

    public static final int cancel=0x7f0c0001;

    public static final int cd_search_button=0x7f0c0002;

    public static final int craft_action_dry=0x7f0c0003;

    public static final int craft_action_real=0x7f0c0004;

    public static final int craft_start_all=0x7f0c0005;

    public static final int craft_stop_all=0x7f0c0006;

    public static final int craft_unavailable=0x7f0c0007;

    public static final int craft_unknown=0x7f0c0008;

    public static final int craft_vfont_strategy=0x7f0c0009;

    private string() {}
  }

  public static final class style {
    public static final int Theme_XDFontStore=0x7f0d0000;

    private style() {}
  }

  public static final class xml {
    public static final int file_paths=0x7f0e0000;

    private xml() {}
  }

  private R() {}
}
