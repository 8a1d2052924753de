/*
 * Lists the API method names the client can call, each tied to the controller string passed to its
 * constructor. Many constants share one controller, such as "Live", "Mb", "Pt", "Shop" or "Task".
 * getControl is the only way to read that pairing.
 */
package com.ixsaza.shike.api;

/**
 * 接口方法及其所属控制器
 */
public enum M {
    getRoomList("Live"),
    createLive("Live"),
    initYxId("Live"),
    toggleRoomStat("Live"),
    getUserInfo("Live"),
    getLiveUserInfo("Live"),
    getGiftList("Live"),
    getContributionList("Live"),
    /**
     * This is the only constant assigned to "Act".
     */
    checkUpdate("Act"),
    devLogin("Mb"),
    wxBind("Mb"),
    wxBinfo("Mb"),
    pLogin("Mb"),
    pBind("Mb"),
    me("Mb"),
    meChatInfo("Mb"),
    meUpBinfo("Mb"),
    meUpImg("Mb"),
    qrCodeInfo("Mb"),
    wdLog("Mb"),
    wdLogDt("Mb"),
    wdShow("Mb"),
    wdSubmit("Mb"),
    wdInfo("Mb"),
    wdZfb("Mb"),
    wdPwdDel("Mb"),
    wdPwdUp("Mb"),
    wdPwdAdd("Mb"),
    wdPwdPcode("Mb"),
    mAll("Pt"),
    mLot("Pt"),
    mOther("Pt"),
    mOtherDt("Pt"),
    mInvite("Pt"),
    htMTask("Pt"),
    mInviteDt("Pt"),
    lot("Pt"),
    score("Pt"),
    lotOk("Pt"),
    pVoice("Msg"),
    mes("Msg"),
    voteMes("Msg"),
    glist("Fd"),
    flist("Fd"),
    follow("Fd"),
    htDiscover("Fd"),
    /**
     * Although named like the "Ht" entries under other controllers, this one is assigned to "Mb".
     */
    htMe("Mb"),
    appTake("Task"),
    appReport("Task"),
    meFreePub("Task"),
    htPubFree("Task"),
    htMyTask("Task"),
    htFreeList("Task"),
    htLike("Com"),
    htHelp("Com"),
    htDoLot("Pt"),
    htAbout("Com"),
    htBi("Com"),
    htInvite("Fd"),
    getProductById("Shop"),
    getUserIviteCode("Shop"),
    addIviteCode("Shop"),
    getArea("Shop"),
    getUserAddressList("Shop"),
    addAddress("Shop"),
    editAddress("Shop"),
    delAddress("Shop"),
    getPaymentList("Shop"),
    createOrder("Shop"),
    myOrderList("Shop"),
    updateOrderAddress("Shop"),
    getOrderById("Shop"),
    delOrder("Shop"),
    getCommentList("Shop"),
    addComment("Shop"),
    delComment("Shop"),
    confirmReceipt("Shop"),
    setdefaltAddress("Shop"),
    getPayCharge("Shop"),
    shopIvite("Shop"),
    getdefaltAddress("Shop"),
    // 上传位置到服务器
    reportLonLat("Fd"),
    //获取黑名单
    getBlackList("Chat"),
    //操作黑名单
    opBlack("Chat"),
    //任务列表
    htTaskList("Task"),
    //上传消息 图片
    opUserImg("Attach"),
    //搜索好友
    searchUser("Fd"),
    //用户消息信息
    userMsgInfo("Msg")
    ;

    /**
     * Set once by the constructor and never reassigned, so each constant's controller is fixed.
     */
    private String control;

    /**
     * There is no default constructor, so every new constant must supply a controller string.
     */
    M(String control ){
        this.control = control;
    }
    /**
     * Returns the controller exactly as given in the constant's declaration, for example "Shop"
     * for createOrder.
     */
    public  String getControl(){
        return control;
    }
}
