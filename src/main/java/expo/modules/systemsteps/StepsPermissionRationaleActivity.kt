/*
 * Shows a plain scrollable screen, built in code without a layout resource, that explains in
 * Chinese why step access is requested, what is sent to the server and how to revoke the
 * permissions. Its single back button only finishes the activity.
 */
package expo.modules.systemsteps

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class StepsPermissionRationaleActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Converts 24 dp to pixels using the display density, so at density 3 this gives 72 px; the
    // top edge gets double that padding.
    val padding = (24 * resources.displayMetrics.density).toInt()
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(padding, padding * 2, padding, padding)
      addView(TextView(this@StepsPermissionRationaleActivity).apply {
        text = "星河助手 · 步数使用说明"
        textSize = 22f
      })
      addView(TextView(this@StepsPermissionRationaleActivity).apply {
        text = "\n" +
          "首次进入运动首页时，星河助手会向系统申请读取当日步数。健康连接可用时读取当日累计步数；使用手机计步器时，系统可能请求“身体活动”权限。授权后，进入运动首页、从后台返回或停留在该页时会自动同步。\n\n" +
          "我们仅将当日累计步数、日期、采样时间及来源提交至星河助手服务端，用于运动奖励达标判断和相关资格核验；不会读取其它健康数据，不会向健康平台写入数据，也不会将步数用于广告。\n\n" +
          "你可以拒绝授权，或随时在系统设置中撤销健康连接的“步数”权限或应用的“身体活动”权限。拒绝后仍可使用其它功能，但无法同步运动步数。\n\n" +
          "账户信息的保存、删除及联系方式，请查看星河助手应用“我的—设置—隐私政策”。"
        textSize = 17f
      })
      addView(Button(this@StepsPermissionRationaleActivity).apply {
        text = "返回"
        setOnClickListener { finish() }
      })
    }
    setContentView(ScrollView(this).apply { addView(root) })
  }
}
