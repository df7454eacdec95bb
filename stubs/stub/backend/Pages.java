/*
 * Stand-in for the app's backend: the plain web pages the app opens in WebViewAct (user agreement,
 * privacy/disclaimer, company profile, and the "quick start" guide behind QUICK_URL).
 */
package stub.backend;

import java.nio.charset.StandardCharsets;

class Pages {

    static BackendServer.Answer page(String path) {
        String html;
        switch (path) {
            case "page/agreement":
                html = html("用户服务协议",
                        "欢迎使用本应用。注册或登录即表示您同意本协议。",
                        "一、账号：您可以使用手机号（短信验证码）或微信注册、登录。请妥善保管密码，因账号使用产生的行为由您本人负责。",
                        "二、数据：您上传的跑步记录、心率与心电数据、照片仅用于为您生成运动报告；只有您主动分享的人才能查看您的运动数据，您可随时取消分享。",
                        "三、注销：您可在“关于”中注销账号，注销后您的资料、运动记录与分享关系将被删除且不可恢复。",
                        "四、本协议的解释与修改以应用内公布的最新版本为准。");
                break;
            case "page/disclaimer":
                html = html("隐私政策与免责声明",
                        "我们重视您的隐私。我们收集的信息包括：手机号、昵称、头像、性别、生日、身高体重、所在地区，以及运动时的位置轨迹、心率与心电数据。",
                        "这些信息只用于登录、计算运动数据与生成报告，不会出售给第三方。",
                        "本应用提供的心率、心电与运动建议仅供参考，不能替代专业医疗诊断。运动中如感到不适，请立即停止运动并及时就医。",
                        "因设备佩戴不当、信号干扰等原因造成的数据偏差，我们不承担责任。");
                break;
            case "page/company":
                html = html("公司简介",
                        "我们是一家专注于可穿戴健康设备与运动科学的团队，致力于把心电监测带进日常跑步训练。",
                        "我们的心电衣与配套应用可以在跑步时实时记录心率与心电，帮助跑者科学训练、安全运动。",
                        "联系方式：service@example.com");
                break;
            default:
                html = html("快速入门",
                        "1. 穿好心电衣，打开手机蓝牙与定位。",
                        "2. 在“设备”页搜索并绑定您的心电衣，绑定后应用会自动连接。",
                        "3. 在首页选择户外跑或室内跑，点击“开始”，倒计时结束后开始记录。",
                        "4. 跑步中可锁屏，滑动解锁后可暂停或结束；结束后填写感受、添加照片并保存。",
                        "5. 在“历史”页按周、月、年查看统计，点开任一记录查看详细报告，并可分享给好友。");
        }
        return new BackendServer.Answer(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String html(String title, String... paragraphs) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>")
                .append(title).append("</title></head><body><h2>").append(title).append("</h2>");
        for (String p : paragraphs) sb.append("<p>").append(p).append("</p>");
        return sb.append("</body></html>").toString();
    }
}
