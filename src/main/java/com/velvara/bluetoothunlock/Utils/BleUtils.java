/*
 * Static helpers for a Bluetooth lock app. They classify a device by its advertised name, and when
 * the name is null they fall back to a stored record looked up by MAC address. They pack and
 * unpack big- and little-endian integers, nibble-packed hour/minute bytes, NUL-terminated strings
 * and frames that start with 0xa6. They also run AES-ECB with 16-byte keys and keep a 6-byte app
 * UID encrypted in SharedPreferences. getOrCreateAppUid is the single source of that UID;
 * fillUidBytes and getAppUidList read through it, and every call writes the stored value back. The
 * only shared mutable state is the two static timestamps used for click debouncing.
 */
package com.velvara.bluetoothunlock.Utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.R;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BleUtils
{

    /**
     * Time of the previous isRapidClick call. It is updated on every call, so a steady stream of
     * calls less than 100 ms apart keeps reporting rapid.
     */
    private static long lastClickTime;
    /**
     * Time of the last tap that isRapidTap accepted. It is only updated when a tap is not rapid,
     * so the 500 ms window counts from the last accepted tap, and rejected taps do not extend it.
     */
    private static long lastTapTime;

    /**
     * Computes the power by repeated multiplication, so a levelPower of 0 or below gives 1.
     * bitsToTimeString calls it with exponents 0 to 3, giving the weights 1, 2, 4 and 8.
     */
    private static int power(int baseNum, int levelPower)
    {
        int totalNum = 1;
        for (int i = 0; i < levelPower; i++)
        {
            totalNum *= baseNum;
        }

        return totalNum;
    }

    /**
     * Type 1 is tested before 2 and 3, so a name matching several patterns gets the lowest type. A
     * null device, or a named device matching nothing, gives 0. A device with a null name is
     * looked up by MAC address in DeviceDatabase and gives 0 when no record exists.
     */
    public static int getDeviceType(BluetoothDevice bluetoothDevice)
    {
        int type = 0;
        if (bluetoothDevice != null && bluetoothDevice.getName(

        ) != null)
        {
            if (
                    bluetoothDevice.getName().contains(CommandFactory.TYPE1_CONTAINS)
                            || bluetoothDevice.getName().equals(CommandFactory.TYPE1_EXACT))
            {
                type = 1;
            }
            else if (
                    bluetoothDevice.getName().contains(CommandFactory.TYPE2_CONTAINS)
                            || bluetoothDevice.getName().equals(CommandFactory.TYPE2_EXACT))
            {
                type = 2;
            }
            else if (
                    bluetoothDevice.getName().contains(CommandFactory.TYPE3_CONTAINS)
                            || bluetoothDevice.getName().equals(CommandFactory.TYPE3_EXACT))
            {
                type = 3;
            }

        }else if(bluetoothDevice != null ){
            //广播名为空时，在数据库中获取
            DeviceBean deviceBean = DeviceDatabase.getInstance().findByMacAddress(bluetoothDevice.getAddress());
            if(deviceBean != null)
            {
                return deviceBean.getDeviceType();
            }
        }

        return type;
    }

    /**
     * For example, 10.5 dp at density 1.5 gives 15.75 + 0.5 = 16.25, which the int cast truncates
     * to 16.
     */
    public static int dpToPx(Context context, float dp)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);//四舍五入取整
    }

    /**
     * Reads bytes[start..start+3] with the most significant byte first, which needs start + 3 <
     * bytes.length. The int shift can turn negative, and the final long mask restores the unsigned
     * value: FF 00 00 01 gives 4278190081.
     */
    public static long readUInt32BE(byte[] bytes, int start)
    {
        return ((bytes[start] & 0xFF) << 24 |
                (bytes[start + 1] & 0xFF) << 16 |
                (bytes[start + 2] & 0xFF) << 8 |
                (bytes[start + 3] & 0xFF)) & 0xFFFFFFFFL;
    }

    public static String bitsToTimeString(byte minutesByte, byte hourByte)
    {
        StringBuilder timeString = new StringBuilder();

        int temp = 0;
        // The byte's binary digits are parsed as a decimal number and zero-padded to eight
        // characters. Characters 0 to 3 are weighted 8, 4, 2, 1 to form the high nibble, and
        // characters 4 to 7 form the low nibble. Each nibble is appended as a decimal number, so
        // 0x23 gives "23".
        String firstString = String.format("%08d", Integer.parseInt(Integer.toBinaryString(hourByte)));
        for (int i = 0; i < firstString.length(); i++)
        {
            if (i <= 3)
            {
                temp += Integer.parseInt(firstString.charAt(i) + "") * power(2, 3 - i);
            }
            else
            {
                temp += Integer.parseInt(firstString.charAt(i) + "") * power(2, 7 - i);
            }

            // After each nibble, temp is appended and reset. This also leaves temp at 0 before the
            // minutes loop starts.
            if (i == 3 || i == 7)
            {
                timeString.append(temp);
                temp = 0;
            }
        }

        timeString.append(":");

        // The minutes byte is decoded the same way. For example, hourByte 0x09 and minutesByte
        // 0x45 give "0" "9" ":" "4" "5", which is "09:45". This reverses parseTimeToBytes.
        String secondString = String.format("%08d", Integer.parseInt(Integer.toBinaryString(minutesByte)));
        for (int i = 0; i < secondString.length(); i++)
        {
            if (i <= 3)
            {
                temp += Integer.parseInt(secondString.charAt(i) + "") * power(2, 3 - i);
            }
            else
            {
                temp += Integer.parseInt(secondString.charAt(i) + "") * power(2, 7 - i);
            }
            if (i == 3 || i == 7)
            {
                timeString.append(temp);
                temp = 0;
            }
        }

        return timeString.toString();
    }

    /**
     * When period is 1, week is a bitmask: bit 0 is Sunday, bit 1 is Monday, up to bit 6 for
     * Saturday. Any other period returns the long_period text. A week of 0 gives an empty string.
     */
    public static String weekRepeatText(Context context, int period, int week)
    {
        if (period == 1)
        {
            // The mask is turned into eight '0'/'1' characters. Index 7 holds bit 0, so 8 - i maps
            // the indexes 7 down to 1 onto days 1 (Sunday) to 7 (Saturday). Index 0, which is bit
            // 7, is never read.
            String binaryString = String.format("%08d", Integer.parseInt(Integer.toBinaryString(week)));
            StringBuilder repeatString = new StringBuilder();
            //获取有几个周可执行
            int count = 0;
            // recordCount counts the selected days first, so the second loop can put separators
            // only between names. For example, 0x05 gives the Sunday name, a separator, then the
            // Tuesday name, with no trailing separator.
            int recordCount = 0;
            for (int i = 7; i > 0; i--)
            {
                if (Integer.parseInt(binaryString.charAt(i) + "") == 1)
                {
                    recordCount += 1;
                }
            }

            for (int i = 7; i > 0; i--)
            {
                if (Integer.parseInt(binaryString.charAt(i) + "") == 1)
                {
                    count += 1;
                    switch (8 - i)
                    {
                        case 1:
                            repeatString.append(context.getResources().getString(R.string.week_sunday));
                            break;
                        case 2:
                            repeatString.append(context.getResources().getString(R.string.week_monday));
                            break;
                        case 3:
                            repeatString.append(context.getResources().getString(R.string.week_tuesday));
                            break;
                        case 4:
                            repeatString.append(context.getResources().getString(R.string.week_wednesday));
                            break;
                        case 5:
                            repeatString.append(context.getResources().getString(R.string.week_thursday));
                            break;
                        case 6:
                            repeatString.append(context.getResources().getString(R.string.week_friday));
                            break;
                        case 7:
                            repeatString.append(context.getResources().getString(R.string.week_saturday));
                            break;
                    }

                    if (i != 1 && count < recordCount)
                    {
                        repeatString.append(context.getResources().getString(R.string.separator_character));
                    }

                }
            }
            return repeatString.toString();
        }
        else
        {
            //全部都可用
            return context.getResources().getString(R.string.long_period);
        }
    }

    /**
     * Takes space-separated numbers from 1 (Sunday) to 7 (Saturday), the same numbering
     * weekRepeatText uses. A number outside 1 to 7 adds no name but still gets a separator, and a
     * non-numeric token throws NumberFormatException. The input must be non-empty, because
     * splitting an empty string yields one empty token, which parseInt rejects. For example, "2 4"
     * gives the Monday name, a separator, then the Wednesday name.
     */
    public static String weekNamesFromString(Context context, String weekDays)
    {
        String[] weekDaysString = weekDays.split(" ");
        StringBuilder weekNameString = new StringBuilder();
        for (int i = 0; i < weekDaysString.length; i++)
        {
            switch (Integer.parseInt(weekDaysString[i]))
            {
                case 1:
                    weekNameString.append(context.getResources().getString(R.string.week_sunday));
                    break;
                case 2:
                    weekNameString.append(context.getResources().getString(R.string.week_monday));
                    break;
                case 3:
                    weekNameString.append(context.getResources().getString(R.string.week_tuesday));
                    break;
                case 4:
                    weekNameString.append(context.getResources().getString(R.string.week_wednesday));
                    break;
                case 5:
                    weekNameString.append(context.getResources().getString(R.string.week_thursday));
                    break;
                case 6:
                    weekNameString.append(context.getResources().getString(R.string.week_friday));
                    break;
                case 7:
                    weekNameString.append(context.getResources().getString(R.string.week_saturday));
                    break;
            }

            if (i < weekDaysString.length - 1)
            {
                weekNameString.append(context.getResources().getString(R.string.separator_character));
            }
        }

        return weekNameString.toString();
    }

    /**
     * The offset is the zone's offset at the current instant, formatted with pattern ZZZZ, so
     * daylight saving in effect now is included. Both formatters use the default locale.
     */
    public static String getTimeZoneText(TimeZone tz, boolean includeName)
    {
        Locale locale = Locale.getDefault();
        final String gmtString;
        Date now = new Date();
        StringBuilder gmtTimeZoneBuilder = new StringBuilder();
        final SimpleDateFormat gmtFormatter = new SimpleDateFormat("ZZZZ");
        gmtFormatter.setTimeZone(tz);
        gmtString = gmtFormatter.format(now);

        final BidiFormatter bidiFormatter = BidiFormatter.getInstance();
        // The offset text is wrapped with the layout direction of the default locale, so its sign
        // and digits keep their order inside right-to-left text.
        boolean isRtl = TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
        // Now format for bidi-friendly text.
        gmtTimeZoneBuilder.append(bidiFormatter.unicodeWrap(gmtString,
                        isRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR));

        if (includeName)
        {
            final SimpleDateFormat tzNameFormatter = new SimpleDateFormat("zzzz");
            tzNameFormatter.setTimeZone(tz);
            gmtTimeZoneBuilder.append(' ');
            gmtTimeZoneBuilder.append(tzNameFormatter.format(now));
        }
        return gmtTimeZoneBuilder.toString();
    }

    /**
     * Writes lower-case hex with no zero padding and a space after every byte, so {0x0A, 0xFF}
     * gives "a ff ". The string is both logged and returned.
     */
    public static String logFrameHex(byte[] frame)
    {
        StringBuffer strBuf = new StringBuffer();

        for (byte b : frame)
        {
            strBuf.append(Integer.toHexString((b) & 0xFF) + " ");
        }

        Logger.log("Util", "frame data: " + strBuf.toString());
        return strBuf.toString();
    }

    /**
     * Copies bytes[start, end), decodes them as UTF-8 and cuts the text at the first NUL
     * character. For example, 'A' 'B' 0 'C' over 0 to 4 gives "AB". When start equals end the
     * result is null rather than an empty string.
     */
    public static String bytesToCString(byte[] bytes, int start, int end)
    {
        if (start == end)
        {
            return null;
        }

        byte[] newBytes = new byte[end - start];
        for (int i = start; i < end; i++)
        {
            newBytes[i - start] = bytes[i];
        }

        String result = "";
        try
        {
            result = new String(newBytes, "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        // indexOf(0) searches for the character with code 0, which is the terminator.
        int endStringIndex = result.indexOf(0);
        if (endStringIndex == -1)
        {
            return result;
        }

        return result.substring(0, endStringIndex);

    }

    /**
     * colorId is a color resource id that is resolved through the activity's resources, not a
     * color value. Below Lollipop the method does nothing, and any exception is printed and
     * swallowed.
     */
    public static void setStatusBarColor(Activity activity, int colorId)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                Window window = activity.getWindow();
                // setStatusBarColor only takes effect when the window draws the system bar
                // backgrounds, so this flag must be set first.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(activity.getResources().getColor(colorId));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the 6 UID bytes into uidBytes[index..index+5], so the caller's array must have room
     * for them. The call goes through getOrCreateAppUid, so it also rewrites the stored UID.
     */
    public static void fillUidBytes(Context context, int index, byte[] uidBytes)
    {
        byte[] appUID = getOrCreateAppUid(context);
        for (int i = index; i < index + 6; i++)
        {
            if (appUID != null)
            {
                uidBytes[i] = appUID[i - index];
            }
        }
    }


    /**
     * Writes the flag that isFormalEnvironment reads; that reader defaults to true when the flag
     * was never written. commit() writes synchronously.
     */
    public static void setFormalEnvironment(Context context, boolean formalEnvironment)
    {
        SharedPreferences preferences = context.getSharedPreferences("environment_state", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("is_formal_environment", formalEnvironment);
        editor.commit();
    }

    /**
     * Sets the ListView's height to the sum of its item heights plus the dividers, so every row
     * shows without the list scrolling. For example, three 40 px rows with a 1 px divider give
     * 122. An empty adapter leaves the layout unchanged.
     */
    public static void fitListViewHeight(ListView listview)
    {
        ListAdapter adapter = listview.getAdapter();
        if (adapter == null)
        {
            return;
        }
        if (adapter.getCount() > 0)          //处理ListView显示不全的问题
        {
            int totalHeight = 0;
            for (int i = 0; i < adapter.getCount(); i++)
            {
                View listItem = adapter.getView(i, null, listview);
                // measure(0, 0) passes UNSPECIFIED in both directions, so each row reports the
                // height its content wants.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listview.getLayoutParams();
            // Params that are not margin params are copied into new MarginLayoutParams, so the 10
            // px margins set below can be applied.
            ViewGroup.MarginLayoutParams mlp = (params instanceof ViewGroup.MarginLayoutParams) ? (ViewGroup.MarginLayoutParams) params : new ViewGroup.MarginLayoutParams(params);

            mlp.height = totalHeight + (listview.getDividerHeight() * (adapter.getCount() - 1));
            mlp.setMargins(10, 10, 10, 10);
            listview.setLayoutParams(mlp);
        }
    }


    /**
     * Returns true when the call comes less than 100 ms after the previous call.
     */
    public static boolean isRapidClick()
    {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastClickTime) < 100)
        {
            lastClickTime = currentTime;
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    public static boolean isKnownCommand(int commandType)
    {
        // Only the low 8 bits count, so 0x180 is treated as 0x80. The values 0x85 and 0x88 to 0x8b
        // are not in the known set.
        switch (commandType & 0xff)
        {
            case 0x00:
            case 0x01:
            case 0x02:
            case 0x03:

            case 0x80:
            case 0x81:
            case 0x82:
            case 0x83:
            case 0x84:

            case 0x86:
            case 0x87:
                return true;
            case 0x8c:
                return true;
            default:
                return false;
        }
    }


    /**
     * 判断蓝牙是否打开，未打开则发送错误消息
     */
    public static boolean sendErrorIfBluetoothOff(Context context, BluetoothAdapter bluetoothAdapter)
    {
        if (!bluetoothAdapter.isEnabled())    //判断蓝牙是否打开
        {
            //发送错误消息
            Intent intent = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
            intent.putExtra("key_error", 1);
            context.sendBroadcast(intent);
            // A result of true means Bluetooth is off and the error broadcast was sent. The
            // adapter must be non-null.
            return true;
        }
        return false;
    }

    /**
     * 使用小端序，分配指定长度，长度不足自动添加0补齐
     */
    public static byte[] longToBytesLE(int length, long number)
    {
        // The number is written little-endian into 8 bytes, and the first length bytes are kept,
        // which are the lowest-order ones. For example, length 3 and 0x123456 give 56 34 12. A
        // length of 0 gives an empty array, and a length above 8 makes arraycopy throw.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(0, number);

        byte[] usefulBytes = new byte[length];
        System.arraycopy(buffer.array(), 0, usefulBytes, 0, length);

        return usefulBytes;
    }

    /**
     * Writes the low 32 bits of uidLong with the most significant byte first and drops the higher
     * bits, so 0x123456789L gives 23 45 67 89.
     */
    public static byte[] intToBytesBE(long uidLong)
    {
        byte[] bytes = new byte[4];
        for (int i = 0; i < bytes.length; i++)
        {
            long offset = (bytes.length - 1 - i) * 8;
            bytes[i] = (byte) ((uidLong >>> offset) & 0xff);
        }
        return bytes;
    }


    /**
     * 获取app的uid，本地没有则生成新的
     */
    public static byte[] getOrCreateAppUid(Context context)
    {
        Logger.log("Util", "setAppUID");
        SharedPreferences preferences = context.getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        String appUIDString = preferences.getString("uid", null);

        if (appUIDString == null)
        {
            byte[] uidRandomBytes = new byte[6];
            new SecureRandom().nextBytes(uidRandomBytes);

            StringBuilder uidBuilder = new StringBuilder();
            for (byte b : uidRandomBytes)
            {
                uidBuilder.append(String.format("%02x", b & 0xff));
            }
            appUIDString = uidBuilder.toString();
        }
        else
        {
            try
            {
                String passwordString = Aes256Utiles.getPassword(context);
                appUIDString = Aes256Utiles.decrypt(passwordString, appUIDString);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }


        byte[] tempData = new byte[6];
        String[] bytesStrings = new String[6];
        for (int i = 0; i < 6; i++)
        {
            // Each pair of hex characters is one byte, so "a1b2c3d4e5f6" is split into "a1", "b2"
            // and so on. The string must have at least 12 characters.
            bytesStrings[i] = appUIDString.substring(i * 2, (i + 1) * 2);
        }

        for (int i = 0; i < bytesStrings.length; i++)
        {
            // parseInt with radix 16 gives 0 to 255, and the cast keeps the low 8 bits, so "f6"
            // becomes the byte -10.
            tempData[i] = (byte) Integer.parseInt(bytesStrings[i], 16);
        }

        try
        {
            String passwordString = Aes256Utiles.getPassword(context);
            appUIDString = Aes256Utiles.encrypt(passwordString, appUIDString);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("uid", appUIDString);
        editor.commit();

        return tempData;
    }

    /**
     * With the key removed, the next call to getOrCreateAppUid generates a fresh random UID.
     */
    public static void clearAppUid(Context context)
    {
        Logger.log("Util", "clear appUID");
        SharedPreferences preferences = context.getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("uid");
        editor.commit();
    }

    /**
     * Returns true for a tap less than 500 ms after the last accepted tap.
     */
    public static boolean isRapidTap()
    {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastTapTime) < 500)
        {
            return true;
        }
        lastTapTime = currentTime;
        return false;
    }

    /**
     * TYPE1_EXACT only has to appear somewhere in info, while the type 2 and 3 names must match
     * exactly. Unlike getDeviceTypeByName, none of the *_CONTAINS patterns are tested. A null info
     * throws.
     */
    public static boolean isKnownDeviceName(String info)
    {
        return info.contains(CommandFactory.TYPE1_EXACT)
                || info.equals(CommandFactory.TYPE2_EXACT)
                || info.equals(CommandFactory.TYPE3_EXACT);
    }

    /**
     * Turns "H:M" into two bytes, with the tens digit in the high nibble and the ones digit in the
     * low nibble. For example, "09:45" gives 0x09 and 0x45, and bitsToTimeString turns these back
     * into "09:45". Input without ':' throws ArrayIndexOutOfBoundsException, and non-numeric parts
     * throw NumberFormatException.
     */
    public static byte[] parseTimeToBytes(String time)
    {
        byte[] timeBytes = new byte[2];
        String[] timeStrings = time.split(":");

        //第一个字节
        int totalNum = 0;
        int secondNum = 0;
        int highBits;
        int hour;
        hour = Integer.parseInt(timeStrings[0]);

        // 计算小时中十位的值
        secondNum = hour / 10;
        hour %= 10;
        totalNum = 0;
        // The /8, /4, /2 and remainder steps rebuild the digit bit by bit, so for tens digits up
        // to 9 totalNum ends up equal to the digit. For example, hour 23 gives tens 2, so highBits
        // is 32.
        if (secondNum / 8 != 0)
        {
            totalNum += 8;
            secondNum = secondNum % 8;
        }
        if (secondNum / 4 != 0)
        {
            totalNum += 4;
            secondNum = secondNum % 4;
        }
        if (secondNum / 2 != 0)
        {
            totalNum += 2;
            secondNum = secondNum % 2;
        }
        if (secondNum != 0)
        {
            totalNum += 1;
        }
        highBits = totalNum * 16;

        // 计算小时中个位的值
        totalNum = 0;
        if (hour / 8 != 0)
        {
            totalNum += 8;
            hour = hour % 8;
        }
        if (hour / 4 != 0)
        {
            totalNum += 4;
            hour = hour % 4;
        }
        if (hour / 2 != 0)
        {
            totalNum += 2;
            hour = hour % 2;
        }
        if (hour != 0)
        {
            totalNum += 1;
        }
        // The high nibble plus the ones digit: 23 becomes 32 + 3 = 35, which is 0x23.
        timeBytes[0] = (byte) (highBits + totalNum);

        //第二个字节
        int minute;
        minute = Integer.parseInt(timeStrings[1]);

        // 计算分钟中十位的值
        secondNum = minute / 10;
        minute %= 10;
        totalNum = 0;
        if (secondNum / 8 != 0)
        {
            totalNum += 8;
            secondNum = secondNum % 8;
        }
        if (secondNum / 4 != 0)
        {
            totalNum += 4;
            secondNum = secondNum % 4;
        }
        if (secondNum / 2 != 0)
        {
            totalNum += 2;
            secondNum = secondNum % 2;
        }
        if (secondNum != 0)
        {
            totalNum += 1;
        }
        highBits = totalNum * 16;

        // 计算分钟中个位的值
        totalNum = 0;
        if (minute / 8 != 0)
        {
            totalNum += 8;
            minute = minute % 8;
        }
        if (minute / 4 != 0)
        {
            totalNum += 4;
            minute = minute % 4;
        }
        if (minute / 2 != 0)
        {
            totalNum += 2;
            minute = minute % 2;
        }
        if (minute != 0)
        {
            totalNum += 1;
        }

        // The minutes byte is built the same way, so 45 becomes 4 * 16 + 5 = 0x45.
        timeBytes[1] = (byte) (highBits + totalNum);

        return timeBytes;
    }


    /**
     * Encrypts with AES/ECB/PKCS5Padding under a 16-byte key. The output is rounded up to the next
     * multiple of 16 and always gets padding, so 16 input bytes give 32. A null key or a key of
     * the wrong length gives null instead of throwing.
     */
    public static byte[] aesEncrypt(byte[] encryptBytes, byte[] seedByte) throws Exception
    {
        if (seedByte == null)
        {
            return null;
        }
        if (seedByte.length != 16)
        {
            return null;
        }

        byte[] sourceByte = new byte[encryptBytes.length];
        for (int i = 0; i < encryptBytes.length; i++)
        {
            sourceByte[i] = encryptBytes[i];
        }

        SecretKeySpec seedAesKey = new SecretKeySpec(seedByte, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, seedAesKey);
        return cipher.doFinal(sourceByte);
    }

    /**
     * AES-ECB over the whole 16-byte blocks of data; a shorter tail is left out and no padding is
     * removed. For example, 17 bytes give the 16 plain bytes of the first block.
     */
    public static byte[] aesDecrypt(byte[] data, byte[] key) throws Exception
    {
        if (data == null || key == null || key.length != 16)
        {
            return null;
        }
        int length = data.length / 16 * 16;
        // Data shorter than 16 bytes gives null, not an empty array.
        if (length == 0)
        {
            return null;
        }

        SecretKeySpec seedAesKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, seedAesKey);
        return cipher.doFinal(data, 0, length);
    }

    /**
     * Turns every byte that is not printable ASCII into a space, in place.
     */
    public static byte[] removeInvalidBytes(byte[] data)
    {
        for (int i = 0; i < data.length; i++)
        {
            // Java bytes are signed, so 0x80 to 0xFF are negative and are caught by the < 0x20
            // test along with the control characters.
            if (data[i] < 0x20 || data[i] > 0x7e)
            {
                data[i] = 0x20;
            }
        }
        return data;
    }

    /**
     * Reads only b[0..3], most significant first, as an unsigned value. For example, 00 00 01 00
     * gives 256. Later bytes are ignored, and an array shorter than 4 throws.
     */
    public static long bytesToLongBE(byte[] b)
    {
        long s = 0;

        for (int i = 0; i < 4; i++)
        {
            s <<= 8;
            s |= b[i] & 0xff;
        }
        return s;
    }

    /**
     * Reads two bytes with the first as the high byte, giving 0 to 65535. For example, 01 02 gives
     * 258.
     */
    public static long readUInt16BE(byte[] bytes, int start)
    {
        return (((bytes[start] & 0xff) << 8) | (bytes[start + 1] & 0xff)) & 0xffffffffL;
    }

    /**
     * Uses the same matching order as the name branch of getDeviceType, but has no database
     * fallback. A null name throws.
     */
    public static int getDeviceTypeByName(String nameString)
    {
        int type = 0;

        if (nameString.contains(CommandFactory.TYPE1_CONTAINS)
                || nameString.equals(CommandFactory.TYPE1_EXACT))
        {
            type = 1;
        }
        else if (nameString.contains(CommandFactory.TYPE2_CONTAINS)
                || nameString.equals(CommandFactory.TYPE2_EXACT))
        {
            type = 2;
        }
        else if (nameString.contains(CommandFactory.TYPE3_CONTAINS)
                || nameString.equals(CommandFactory.TYPE3_EXACT))
        {
            type = 3;
        }

        return type;
    }

    /**
     * Reads only bytes[0..1]. bytes[1] is shifted in first as the high byte, so 02 01 gives
     * 0x0102, which is 258.
     */
    public static long readUInt16LE(byte[] bytes)
    {
        long s = 0;
        for (int i = 0; i < 2; i++)
        {
            s <<= 8;
            s |= bytes[1 - i] & 0xff;  //和大端序相反
        }
        return s;
    }


    /**
     * Boxes the UID bytes in order. Going through getOrCreateAppUid also rewrites the stored UID.
     */
    public static ArrayList<Byte> getAppUidList(Context context)
    {
        byte[] uidBytes = getOrCreateAppUid(context);
        ArrayList<Byte> bytesList = new ArrayList<>();
        for (byte b : uidBytes)
        {
            bytesList.add(b);
        }

        return bytesList;
    }

    /**
     * Each of the first 16 seed bytes is XORed with the UID byte chosen by the seed byte's
     * unsigned value mod 6. For example, 0x0B (11) selects uidBytes[5]. encryptedSeedBytes needs
     * at least 16 bytes, and uidBytes at least 6.
     */
    public static byte[] xorWithUid(byte[] uidBytes, byte[] encryptedSeedBytes)
    {
        byte[] xored = new byte[16];
        for (int i = 0; i < xored.length; i++)
        {
            xored[i] = (byte) (encryptedSeedBytes[i] ^ uidBytes[(encryptedSeedBytes[i] & 0xff) % 6]);
        }

        return xored;
    }

    /**
     * Parses fixed positions: characters 0 to 18 are kept as a prefix, followed by a month
     * abbreviation at 19 to 21, the day at 23 to 24 and the year at 26 to 29. The result is the
     * prefix followed by year, two-digit month and day. Input shorter than 30 characters throws.
     */
    public static String convertDateToCompact(String date)
    {
        String[] months = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        String month = date.substring(19, 22);
        int numMonth = 0;
        for (int i = 0; i < months.length; i++)
        {
            if (month.equals(months[i]))
            {
                // The month number is its 1-based position in the array. A name not in the list
                // leaves 0, which is written as "00".
                numMonth = i + 1;
                break;
            }
        }
        String day = date.substring(23, 25);
        String year = date.substring(26, 30);
        String rest = date.substring(0, 19);

        String monthString = numMonth < 10 ? ("0" + String.valueOf(numMonth)) : String.valueOf(numMonth);
        // A day written as " 5" or "5 " trims to "5" and becomes "05". A two-character day is kept
        // as given.
        String dayString = day.trim().length() == 1 ? ("0" + day.trim()) : day;

        return rest + year + monthString + dayString;
    }

    public static boolean isFormalEnvironment(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("environment_state", Context.MODE_PRIVATE);
        return preferences.getBoolean("is_formal_environment", true);
    }

    public static byte[] extractFrame(byte[] frame)
    {
        // With no 0xa6 byte in the input, the result is an empty array.
        byte[] frameBytes = new byte[0];
        for (int i = 0; i < frame.length; i++)
        {
            //0xa6为包的起始位
            if (frame[i] == (byte) 0xa6)
            {
                //长度放到int中
                int datalength = (frame[4 + i] & 0xff) + 6;
                byte[] bytes = new byte[datalength];
                System.arraycopy(frame, i, bytes, 0, bytes.length);

                frameBytes = bytes;
                break;
            }
        }
        return frameBytes;
    }

    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 检查移动网络
        NetworkInfo.State mobile = null;
        // getNetworkInfo(TYPE_MOBILE) is checked for null before getState is called, and mobile
        // stays null when it is null.
        if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
        {
            mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
        }

        // 检查WIFI网络
        NetworkInfo.State wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        // Returns true when either the mobile or the Wi-Fi network is connected or connecting, so
        // a connection still being set up counts as available.
        if (mobile != null && mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING)
            return true;
        if (wifi == NetworkInfo.State.CONNECTED)
            return true;
        if (wifi == NetworkInfo.State.CONNECTING)
            return true;
        return false;
    }
}
