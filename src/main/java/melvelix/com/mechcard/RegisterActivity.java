/*
 * Collects a mechanic's sign-up details on one screen and sends them to the server in a single
 * RegisterMech call. Each picker handler stores its chosen value in the tag of the view it fills,
 * and onSubmitClicked reads those tags back, treating a null tag as "not chosen yet". The address
 * comes back from SelectAddrActivity through onActivityResult. The licence photo comes from the
 * camera or gallery through a context menu and setPicToView. Submit refuses an empty pin field,
 * which the user fills from the SMS requested by onSmsCodeClicked.
 */
package melvelix.com.mechcard;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melvelix.libs.view.TimedButton;

import melvelix.com.mechcard.utils.Api;
import melvelix.com.mechcard.utils.UiUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Request codes. The first two also serve as context menu item ids, so onContextItemSelected
     * compares item ids against them and onActivityResult gets the same values back.
     */
    private static final int PHOTO_REQUEST_TAKEPHOTO = 1;
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private static final int REQUEST_LOCATION = 3;

    /**
     * Target file the camera writes into. It is created in onContextItemSelected, read in
     * onActivityResult, carried across recreation by onSaveInstanceState and deleted in onDestroy.
     */
    private File faceTmpFile;

    private EditText etMobile;
    private EditText etPin;
    private EditText etPassword;
    private EditText etName;
    private EditText etPhone;
    private TextView tvAddr;
    private TextView tvTrailer;
    private TextView tvFuel;
    private TextView tvVendors;
    private TextView tvWorkts;
    private EditText etBank;
    private EditText etBankId;
    private EditText etBankName;
    private EditText etScope;
    private ImageView ivImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else so a camera result that reaches a recreated instance still
        // knows which file to read.
        if(savedInstanceState != null) faceTmpFile = (File) savedInstanceState.getSerializable("faceTmpFile");
        setContentView(R.layout.activity_register);

        etMobile = (EditText) findViewById(R.id.et_mobile);
        etPin = (EditText) findViewById(R.id.et_pin);
        etPassword = (EditText) findViewById(R.id.et_password);
        etName = (EditText) findViewById(R.id.et_name);
        etPhone = (EditText) findViewById(R.id.et_phone);
        tvAddr = (TextView) findViewById(R.id.tv_address);
        tvTrailer = (TextView) findViewById(R.id.tv_trailer);
        tvFuel = (TextView) findViewById(R.id.tv_fuel);
        tvVendors = (TextView) findViewById(R.id.tv_vendors);
        tvWorkts = (TextView) findViewById(R.id.tv_workts);
        etBank = (EditText) findViewById(R.id.et_bank);
        etBankId = (EditText) findViewById(R.id.et_bankid);
        etBankName = (EditText) findViewById(R.id.et_bankname);
        etScope = (EditText) findViewById(R.id.et_scope);
        ivImage = (ImageView) findViewById(R.id.iv_image);
    }

    /**
     * Only the length of the mobile number is checked here (exactly 11 characters). The button's
     * countdown then starts and a pin is requested with the flag false; the reset screen passes
     * true instead.
     */
    public void onSmsCodeClicked(View view) {
        if(etMobile.getText().length() != 11) {
            etMobile.setError(getString(R.string.err_invalidmobile));
            etMobile.requestFocus();

            return;
        }

        // Shown before the request and hidden in the callback whether or not the request
        // succeeded.
        UiUtils.ShowWaitDialog(this);

        ((TimedButton) view).startCount();

        Api.GetPin(this, etMobile.getText().toString(), false, new Api.IListener<JSONObject>() {
            @Override
            public boolean onResult(boolean success, String msg, JSONObject obj) {
                UiUtils.HideWaitDialog();

                if(success) {
                    UiUtils.ShowToast(RegisterActivity.this, getString(R.string.sms_sended));
                }

                return true;
            }
        });
    }

    /**
     * The chosen item's index is stored as an Integer tag, which onSubmitClicked unboxes and sends
     * as the trailer value; picking the second entry stores 1.
     */
    public void onSelectTailer(View view) {
        new AlertDialog.Builder(this).setTitle("选择拖车能力").setItems(R.array.arr_tailer,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String txt = getResources().getStringArray(R.array.arr_tailer)[which];

                        TextView tv = (TextView) findViewById(R.id.tv_trailer);
                        tv.setText(txt);
                        tv.setTag(which);

                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Each time is encoded as hour * 100 + minute, so the defaults 08:30 and 20:00 become 830 and
     * 2000. Comparing these ints orders times within one day correctly.
     */
    public void onSelectWorkts(View view) {
        View layout = getLayoutInflater().inflate(R.layout.dlg_2timer, null);

        final TimePicker start = (TimePicker) layout.findViewById(R.id.tp_start);
        start.setIs24HourView(true);
        start.setCurrentHour(8);
        start.setCurrentMinute(30);

        final TimePicker end = (TimePicker) layout.findViewById(R.id.tp_end);
        end.setIs24HourView(true);
        end.setCurrentHour(20);
        end.setCurrentMinute(0);

        final android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(this)
                .setTitle("Select TIME").setView(layout).setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).show();
        // The positive listener is replaced after show() so an invalid range keeps the dialog
        // open; a listener given to the builder would dismiss it on every press.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int s = start.getCurrentHour() * 100 + start.getCurrentMinute();
                int e = end.getCurrentHour() * 100 + end.getCurrentMinute();

                // The end must be strictly later than the start. Equal times, or a range crossing
                // midnight such as 22:00 to 06:00 (2200 >= 600), are refused.
                if(s >= e) {
                    UiUtils.ShowToast(RegisterActivity.this, getString(R.string.rg_errtimerange));
                    return;
                }

                // Stored as {start, end}; onSubmitClicked sends workts[0] and workts[1] in that
                // order.
                tvWorkts.setTag(new int[] {s, e});
                // Decodes the ints back for display: 830 gives 830 / 100 = 8 and 830 % 100 = 30,
                // shown as 08:30.
                tvWorkts.setText(String.format("%02d:%02d - %02d:%02d", s / 100, s % 100, e / 100, e % 100));

                dlg.dismiss();
            }
        });
    }

    /**
     * The selection array has a fixed two slots, and each slot lines up with the entry of
     * arr_gastype at the same index. A previous choice is copied in from the tag so the dialog
     * reopens with it checked.
     */
    public void onSelectFuel(View view) {
        final String[] gas = getResources().getStringArray(R.array.arr_gastype);
        final boolean[] selected = new boolean[] {false, false};

        if(tvFuel.getTag() != null) {
            // The tag is the very array a previous dialog mutated. Copying it into a fresh array
            // lets this dialog edit its own array, which then becomes the new tag.
            System.arraycopy(tvFuel.getTag(), 0, selected, 0, selected.length);
        }


        new AlertDialog.Builder(this).setTitle("选择可维修发动机类型").setMultiChoiceItems(R.array.arr_gastype, selected,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        selected[which] = isChecked;

                        StringBuilder sb = new StringBuilder();
                        for(int i = 0; i < selected.length; ++i) {
                            if(selected[i]) {
                                sb.append(" ").append(gas[i]);
                            }
                        }

                        // Names of checked items are joined with leading spaces, and substring(1)
                        // drops the first one; with both checked the text reads "first second".
                        tvFuel.setText(sb.length() == 0 ? "请选择" : sb.substring(1));
                        // With nothing chosen the tag is null, which the submit check refuses.
                        tvFuel.setTag(sb.length() == 0 ? null : selected);
                    }
                }).show();
    }

    /**
     * The vendor list is fetched from the server on each press, and the dialog is built only when
     * the request succeeds.
     */
    public void onSelectVendors(View view) {
        UiUtils.ShowWaitDialog(this);

        Api.GetVendors(this, new Api.IListener<JSONArray>() {
            @Override
            public boolean onResult(boolean success, String msg, JSONArray obj) {
                UiUtils.HideWaitDialog();

                if(success) {
                    // Holds the previous selection in the form ",A,B," or is null when nothing was
                    // chosen.
                    String s = (String) tvVendors.getTag();

                    final CharSequence[] choices = new CharSequence[obj.length()];
                    final boolean[] selected = new boolean[obj.length()];

                    for(int i = 0; i < obj.length(); ++i) {
                        choices[i] = obj.optString(i);
                        // Wrapping the name in commas makes only whole entries match: ",A," is
                        // found in ",A,B," but not in ",AB,".
                        selected[i] = (s != null && s.contains("," + choices[i] + ","));
                    }

                    new AlertDialog.Builder(RegisterActivity.this).setTitle("选择可维修车辆品牌")
                            .setMultiChoiceItems(choices, selected,
                                    new DialogInterface.OnMultiChoiceClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which,
                                                            boolean isChecked) {
                                            selected[which] = isChecked;

                                            int count = 0;
                                            StringBuilder sb = new StringBuilder();

                                            for (int i = 0; i < selected.length; ++i) {
                                                if (selected[i]) {
                                                    sb.append(",").append(choices[i]);
                                                    ++count;
                                                }
                                            }

                                            // The label only shows how many brands were chosen;
                                            // the names themselves travel in the tag.
                                            tvVendors.setText(count == 0 ? "请选择" :
                                                    String.format("共选择 %d 项", count));
                                            // The trailing comma finishes the ",A,B," form the
                                            // contains() test depends on; with nothing selected
                                            // the tag is null, which the submit check refuses.
                                            tvVendors.setTag(count == 0 ? null : sb.append(',').toString());
                                        }
                                    }).show();
                }

                return true;
            }
        });
    }

    /**
     * The chosen address and coordinates come back to onActivityResult under REQUEST_LOCATION.
     */
    public void onSelectAddress(View view) {
        startActivityForResult(new Intent(this, SelectAddrActivity.class), REQUEST_LOCATION);
    }

    /**
     * Registering, opening and then unregistering shows the menu once per click. Leaving the view
     * registered would also open the menu on a long press.
     */
    public void onSelectImageClicked(View view) {
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.dlg_title_imagesource);
        menu.add(Menu.NONE, PHOTO_REQUEST_TAKEPHOTO, 1, R.string.imagesource_camera);
        menu.add(Menu.NONE, PHOTO_REQUEST_GALLERY, 2, R.string.imagesource_album);
        // Menu.NONE matches neither request code, so Cancel only closes the menu.
        menu.add(Menu.NONE, Menu.NONE, 3, android.R.string.cancel);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The file name comes from the current time in base 36 and is placed in the public DCIM
        // folder.
        if(item.getItemId() == PHOTO_REQUEST_TAKEPHOTO) {
            faceTmpFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    String.format("diz_%s.jpg", Long.toString(System.currentTimeMillis(), 36)));

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT the camera writes the full image to the file. onActivityResult
            // therefore reads faceTmpFile rather than the returned intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(faceTmpFile));
            startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
        }else if(item.getItemId() == PHOTO_REQUEST_GALLERY) {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result leaves every earlier choice untouched.
        if(resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case PHOTO_REQUEST_TAKEPHOTO:
                setPicToView(Uri.fromFile(faceTmpFile));
                break;
            case PHOTO_REQUEST_GALLERY:
                if (data != null)
                    setPicToView(data.getData());
                break;
            case REQUEST_LOCATION:
                tvAddr.setText(data.getStringExtra(SelectAddrActivity.EX_ADDR));
                // The tag holds four doubles in a fixed order: latitude, longitude, then the two
                // MC values. onSubmitClicked sends gps[0] to gps[3] in that same order.
                tvAddr.setTag(new double[] {data.getDoubleExtra(SelectAddrActivity.EX_LAT, 0),
                        data.getDoubleExtra(SelectAddrActivity.EX_LNG, 0),
                        data.getDoubleExtra(SelectAddrActivity.EX_LATMC, 0),
                        data.getDoubleExtra(SelectAddrActivity.EX_LNGMC, 0)});

                break;
        }
    }

    /**
     * Turns the URI into a file path, shows a reduced preview and stores the path in the image
     * tag. Submit later decodes the same file again at upload size.
     */
    private void setPicToView(Uri uri) {
        String path = null;
        // A file URI (the camera's capture, or a picker that answers with a file) is read from
        // its own path.
        if(uri.getScheme().startsWith("file")) {
            path = uri.getPath();
        }else {
            // For a content URI the path is looked up in the DATA column. If the cursor has no
            // row, path stays null.
            Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                path = cursor.getString(columnIndex);
            }

            cursor.close();
        }

        // First pass: with inJustDecodeBounds only the image size is read and no pixels are
        // allocated.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);

        // The integer scale is width / 300. A 1000-pixel-wide image gives 3, and the decoder
        // rounds that down to a power of two, so it samples every 2nd pixel. Widths from 301 to
        // 599 give 1, so they decode at full size.
        int scale = 1;
        if(opt.outWidth > 300) {
            scale = opt.outWidth / 300;
        }
        if(scale > 1) {
            opt.inSampleSize = scale;
        }

        opt.inJustDecodeBounds = false;
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, which halves the preview's
        // memory.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bmp = BitmapFactory.decodeFile(path, opt);
        ivImage.setImageBitmap(bmp);
        ivImage.setTag(path);
    }

    /**
     * Fields are checked in screen order and only the first failure is reported, either as an
     * error on the field or as a toast. The scope field is never checked and may be sent empty.
     */
    public void onSubmitClicked(View view) {
        EditText repwd = (EditText) findViewById(R.id.et_repwd);

        if(etMobile.getText().length() != 11) {
            etMobile.setError(getString(R.string.err_invalidmobile));
            etMobile.requestFocus();
        }else if(etPin.getText().length() == 0) {
            etPin.setError(getString(R.string.err_invalidpin));
            etPin.requestFocus();
        }else if(etPassword.getText().length() == 0) {
            etPassword.setError(getString(R.string.err_invalidpassword));
            etPassword.requestFocus();
        }else if(repwd.getText().length() == 0) {
            repwd.setError(getString(R.string.err_invalidpassword));
            repwd.requestFocus();
        }else if(!repwd.getText().toString().equals(etPassword.getText().toString())) {
            UiUtils.ShowToast(this, getString(R.string.err_invalidpassmatch));
        }else if(etName.getText().length() == 0) {
            etName.setError(getString(R.string.rg_errname));
            etName.requestFocus();
        }else if(etPhone.getText().length() == 0) {
            etPhone.setError(getString(R.string.rg_errphone));
            etPhone.requestFocus();
        }else if(tvAddr.getTag() == null) {
            UiUtils.ShowToast(RegisterActivity.this, getString(R.string.rg_erraddr));
        }else if(tvTrailer.getTag() == null) {
            UiUtils.ShowToast(RegisterActivity.this, getString(R.string.rg_errtrailer));
        }else if(tvWorkts.getTag() == null) {
            UiUtils.ShowToast(RegisterActivity.this, getString(R.string.rg_errworkts));
        }else if(tvFuel.getTag() == null) {
            UiUtils.ShowToast(RegisterActivity.this, getString(R.string.rg_errfuel));
        }else if(tvVendors.getTag() == null) {
            UiUtils.ShowToast(RegisterActivity.this, getString(R.string.rg_errvendors));
        }else if(ivImage.getTag() == null) {
            UiUtils.ShowToast(RegisterActivity.this, getString(R.string.rg_errlicence));
        }else if(etBank.getText().length() == 0) {
            etBank.setError(getString(R.string.rg_errbank));
            etBank.requestFocus();
        }else if(etBankId.getText().length() == 0) {
            etBankId.setError(getString(R.string.rg_errbankaccount));
            etBankId.requestFocus();
        }else if(etBankName.getText().length() == 0) {
            etBankName.setError(getString(R.string.rg_errbankname));
            etBankName.requestFocus();
        }else {
            // Reaching this branch means every tag checked above is non-null, so these casts read
            // the values the pickers stored.
            int[] workts = (int[]) tvWorkts.getTag();

            double[] gps = (double[]) tvAddr.getTag();

            int fuel = 0;
            boolean[] tfuel = (boolean[]) tvFuel.getTag();
            for(int i = 0; i < tfuel.length; ++i) {
                if(tfuel[i]) {
                    // Each checked item i sets bit i + 1. The first item alone gives 2, the second
                    // alone gives 4 and both give 6; bit 0 is never set.
                    fuel += 1 << (i + 1);
                }
            }

            UiUtils.ShowWaitDialog(this);

            String path = (String) ivImage.getTag();

            // The upload decode is separate from the preview decode. It halves each side when
            // either side exceeds 1024, so 3000x2000 becomes 1500x1000; smaller images go at full
            // size.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opt);

            opt.inJustDecodeBounds = false;
            if(opt.outWidth > 1024 || opt.outHeight > 1024) {
                opt.inSampleSize = 2;
            }

            Bitmap bmp = BitmapFactory.decodeFile(path, opt);

            // Arguments are positional and must follow the order RegisterMech declares. On success
            // the screen closes and the toast is still shown with this activity as context.
            Api.RegisterMech(this, new Api.IListener<JSONObject>() {
                @Override
                public boolean onResult(boolean success, String msg, JSONObject obj) {
                    UiUtils.HideWaitDialog();

                    if(success) {
                        finish();

                        UiUtils.ShowToast(RegisterActivity.this, getString(R.string.rg_succ));
                    }

                    return true;
                }
            }, bmp, etMobile.getText().toString(), etPassword.getText().toString(), etPin.getText().toString(),
                    etName.getText().toString(), etPhone.getText().toString(), workts[0], workts[1],
                    (Integer) tvTrailer.getTag(), fuel, (String) tvVendors.getTag(), gps[0], gps[1],
                    gps[2], gps[3], tvAddr.getText().toString(), etBank.getText().toString(),
                    etBankName.getText().toString(), etBankId.getText().toString(), etScope.getText().toString());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept for the camera's answer, which may come to a new instance of this screen.
        outState.putSerializable("faceTmpFile", faceTmpFile);
    }

    @Override
    protected void onDestroy() {
        // faceTmpFile is set only after the camera option was chosen, so this removes just the
        // captured photo file.
        if(null != faceTmpFile && faceTmpFile.exists()) {
            faceTmpFile.delete();
        }

        super.onDestroy();
    }
}
