/*
 * Looks up a code the user enters and shows the code, comment and solution text the server
 * returns. A code can be passed in through newInstance, which stores it in the arguments. onCreate
 * reads it back, and onCreateView prefills the input with it. The result panel stays invisible
 * until a lookup succeeds and is hidden again when one fails.
 */
package melvelix.com.mechcard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import melvelix.com.mechcard.utils.Api;
import melvelix.com.mechcard.utils.UiUtils;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CodeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CodeFragment extends Fragment {
    /**
     * Bundle key shared by newInstance, which writes the code, and onCreate, which reads it.
     */
    private static final String ARG_CODE = "ex_code";

    /**
     * Stays null when the fragment has no arguments. A null or empty value leaves the input field
     * blank.
     */
    private String code;

    private TextView tvCode;
    private TextView tvDescr;
    private TextView tvSolution;
    private View layer;

    public CodeFragment() {
    }


    public static CodeFragment newInstance(String code) {
        CodeFragment fragment = new CodeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CODE, code);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            code = getArguments().getString(ARG_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_code, container, false);

        tvCode = (TextView) view.findViewById(R.id.tv_code);
        tvDescr = (TextView) view.findViewById(R.id.tv_desc);
        tvSolution = (TextView) view.findViewById(R.id.tv_solution);
        // Hidden at creation so that empty labels are not shown before the first successful
        // lookup.
        layer = view.findViewById(R.id.l_content);
        layer.setVisibility(View.INVISIBLE);

        final EditText et_code = (EditText) view.findViewById(R.id.et_code);
        if (!TextUtils.isEmpty(code)) {
            et_code.setText(code);
        }
        view.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               UiUtils.ShowWaitDialog(getActivity());
                // Sends the current input text as it is, so an empty field is still submitted. The
                // wait dialog opened just above is closed in the callback whatever the outcome.
                Api.GetErrorCode(getActivity(), et_code.getText().toString(), new Api.IListener<JSONObject>() {
                    @Override
                    public boolean onResult(boolean success, String msg, JSONObject obj) {
                        UiUtils.HideWaitDialog();
                        // The screen may have been left before the answer came.
                        if (!isAdded()) return true;
                        if (success) {
                            // Keys missing from the reply become empty strings through optString.
                            // The code line is built from a string resource, with the code as its
                            // argument.
                            tvCode.setText(getString(R.string.code_code, obj.optString("code")));
                            tvDescr.setText(obj.optString("comment"));
                            tvSolution.setText(obj.optString("solution"));
                            layer.setVisibility(View.VISIBLE);
                        } else {
                            layer.setVisibility(View.INVISIBLE);
                        }
                        return true;
                    }
                });
            }
        });


        return view;
    }


}
