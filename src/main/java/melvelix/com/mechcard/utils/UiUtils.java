/*
 * Gathers UI helpers: a wait dialog, short toasts, a date picker dialog bound to a TextView, a
 * Baidu Map install check and launch, and dp-to-pixel conversion. The date dialog stores the
 * picked date in the TextView's tag as an integer of the form yyyymmdd next to the yyyy-mm-dd
 * text, and it reads that tag back to preset the picker the next time.
 */
package melvelix.com.mechcard.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.utils.OpenClientUtil;
import com.melvelix.libs.view.CircleProgressDialog;

import melvelix.com.mechcard.R;

import java.util.Locale;

public class UiUtils {
    public static void ShowWaitDialog(Activity activity) {
        CircleProgressDialog.Show(activity);
    }

    public static void HideWaitDialog() {
        CircleProgressDialog.Hide();
    }

    public static void ShowToast(Activity activity, int msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    public static void ShowToast(Activity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    public static AlertDialog NewDatePickDialog(Activity activity, final TextView inputDate, String title) {
        LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout dateTimeLayout = (LinearLayout) inflater.inflate(R.layout.common_datetime, null);
        final DatePicker datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);

        final CharSequence defText = inputDate.getText();
        final Object defTag = inputDate.getTag();
        // Only an Integer tag presets the picker: d/10000 is the year, (d/100)%100 is the month
        // less 1 because DatePicker months start at 0, and d%100 is the day. Any other tag leaves
        // the picker at its default date.
        if (defTag != null && defTag instanceof Integer) {
            int d = (int) defTag;
            datePicker.init(d / 10000, (d / 100) % 100 - 1, d % 100, null);
        }
        return new AlertDialog.Builder(activity).setTitle(title)
                .setView(dateTimeLayout)
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // DatePicker months are zero-based, hence the +1 in both the tag and the
                        // text.
                        inputDate.setTag(datePicker.getYear() * 10000 + (datePicker.getMonth() + 1) * 100 + datePicker.getDayOfMonth());
                        inputDate.setText(String.format("%d-%02d-%02d", datePicker.getYear(),
                                datePicker.getMonth() + 1,
                                datePicker.getDayOfMonth()));
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Restores the text and tag captured when the dialog was built. The dialog
                        // is already shown by the time it is returned.
                        inputDate.setText(defText);
                        inputDate.setTag(defTag);
                    }
                })
                .show();
    }

    /**
     * 判断是否安装百度地图
     *
     * @param context
     * @return 若安装返回true，否则返回false
     */
    public static boolean CheckBaiduMap(final Context context) {
        // A version of 0 is taken as not installed. The prompt is shown and false is returned at
        // once, without waiting for the user's answer.
        if (OpenClientUtil.getBaiduMapVersion(context) == 0) {
            new AlertDialog.Builder(context)
                    .setMessage("百度地图导航尚未安装，是否立即转到官网下载？")
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    OpenClientUtil.getLatestBaiduMapApp(context);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, null).show();
            return false;
        }
        return true;
    }

    /**
     * 用百度地图打开
     *
     * @param context
     * @param lng     ：目标经度
     * @param lat     ：目标纬度
     * @param title   ：标题
     * @param content ：内容
     */
    public static void OpenBaiduMap(Context context, double lng, double lat, String title, String content) {
        if (CheckBaiduMap(context)) {
            Intent intent;
            // A parse error or a missing target activity is caught and only logged.
            try {
                // location is written as latitude,longitude, though the method takes longitude
                // first. Locale.US keeps a point as the decimal separator, and title and content
                // are URI-encoded.
                intent = Intent.getIntent(String.format(Locale.US,
                        "intent://map/marker?location=%f,%f&title=%s&content=%s&src=AcmeSoft|DemoApp#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end",
                        lat, lng, Uri.encode(title), Uri.encode(content)));
                context.startActivity(intent); // 启动调用
            } catch (Exception e) {
                Log.e("DIZ", "Failed open BaiduMap", e); // 打印错误信息
            }
        }
    }

    public static int Dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds the result: 10 dp at density 1.5 gives 15.5, so 15;
        // 3 dp gives 5.0, so 5.
        return (int) (dpValue * scale + 0.5f);
    }
}
