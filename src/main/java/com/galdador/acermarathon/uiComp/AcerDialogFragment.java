/*
 * Builds and shows one of four kinds of alert dialog from a map of texts and a callback: one
 * button, two buttons, text input, or a multi-choice list. Each overloaded newInstance factory
 * stores the callback, the text map, the dialog type and, for the list, its items on a fresh
 * fragment. onCreateDialog later reads that state and switches on the type, handling the button
 * dialogs itself and handing the builder to setInputDialog or setMutiChoiceListDialog for the
 * other two. Button clicks go back through the callback stored for that type. Nothing is put in
 * the arguments bundle, so the fields set by the factory are the dialog's only content.
 */
package com.galdador.acermarathon.uiComp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.galdador.wjs2018.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AcerDialogFragment extends DialogFragment {

    /**
     * Only the callback that matches mDialogType is set by a factory; the others stay null.
     */
    private OneBtnDialogCallback mOneBtnCallback = null;
    private TwoBtnDialogCallback mTwoBtnCallback = null;
    private InputDialogCallback mInputDialogCallback = null;
    private MutiChoiceListDialogCallback mMutiChoiceListDialogCallback = null;

    /**
     * -1 matches no case in onCreateDialog, so a fragment made without a factory gets a dialog
     * with only a title.
     */
    private int mDialogType = -1;

    public static final int ONE_BUTTON_DIALOG = 1;// one button
    public static final int TWO_BUTTON_DIALOG = 2;  // two button
    /**
     * Private, like MUTICHOICE_LIST_DIALOG, so these two types can only be chosen through their
     * newInstance overloads, which also supply the callback their buttons call.
     */
    private static final int INPUT_DIALOG = 3;  // text input
    private static final int MUTICHOICE_LIST_DIALOG = 4;

    //properties
    public static final String PROPERTY_TITLE_TEXT = "title_text";
    /**
     * Keys of the properties map. A missing title or button text becomes an empty string, and a
     * missing or empty message is left off the dialog.
     */
    public static final String PROPERTY_MSG_TEXT = "msg_text";
    public static final String PROPERTY_POS_BUTTON_TEXT = "pos_btn_text";
    public static final String PROPERTY_NEG_BUTTON_TEXT = "neg_btn_text";

    /**
     * Values are cast to String when the dialog is built, so a non-String value under one of the
     * PROPERTY keys fails with a ClassCastException then. Every factory replaces this default map
     * with the caller's, which therefore must not be null.
     */
    @SuppressWarnings("rawtypes")
    private HashMap mProperties = new HashMap<String, String>();
    /**
     * Labels for the multi-choice list; each is cast to String when ticked, so the items are
     * expected to be Strings.
     */
    private CharSequence[] mListItem = null;
    /**
     * Emptied each time the multi-choice dialog is built, as its boxes then start unticked.
     */
    private ArrayList<String> mSelectedItems = new ArrayList();

    /**
     * Callback for the one-button dialog. It is optional, because the button's listener checks for
     * null.
     */
    public interface OneBtnDialogCallback {
        void clickButton();
    }

    public interface TwoBtnDialogCallback {
        void clickPositiveButton();

        void clickNegativeButton();
    }

    public interface InputDialogCallback {
        void clickPositiveButton(String InputText);

        void clickNegativeButton();
    }

    /**
     * clickPositiveButton receives the fragment's own selection list, which is cleared the next
     * time the dialog is built, so a receiver that keeps it should copy it.
     */
    public interface MutiChoiceListDialogCallback {
        void clickPositiveButton(ArrayList<String> selectedItems);

        void clickNegativeButton();
    }


    /**
     * Constructor //one button
     *
     * @param properties
     * @return
     */
    @SuppressWarnings("rawtypes")
    public static AcerDialogFragment newInstance(HashMap properties) {
        // Builds a one-button dialog with no callback, so the button only closes the dialog.
        AcerDialogFragment frag = new AcerDialogFragment();
        frag.setProperties(properties);
        frag.setDialogType(ONE_BUTTON_DIALOG);
        return frag;
    }

    /**
     * Constructor  // two button
     *
     * @param callback
     * @param properties
     * @return
     */
    @SuppressWarnings("rawtypes")
    public static AcerDialogFragment newInstance(TwoBtnDialogCallback callback, HashMap properties) {
        AcerDialogFragment frag = new AcerDialogFragment();
        frag.setCallbackForTwoBtn(callback);
        frag.setProperties(properties);
        frag.setDialogType(TWO_BUTTON_DIALOG);
        return frag;
    }


    /**
     * Builds the text-input dialog; the callback receives the text of the layout's two fields,
     * combined as in setInputDialog.
     */
    public static AcerDialogFragment newInstance(InputDialogCallback callback, HashMap properties) {
        AcerDialogFragment frag = new AcerDialogFragment();
        frag.setCallbackForInput(callback);
        frag.setProperties(properties);
        frag.setDialogType(INPUT_DIALOG);
        return frag;
    }

    /**
     * Constructor  // one button
     *
     * @param callback
     * @param properties
     * @return
     */
    @SuppressWarnings("rawtypes")
    public static AcerDialogFragment newInstance(OneBtnDialogCallback callback, HashMap properties) {
        AcerDialogFragment frag = new AcerDialogFragment();
        frag.setProperties(properties);
        frag.setCallbackForOneBtn(callback);
        frag.setDialogType(ONE_BUTTON_DIALOG);
        return frag;
    }

    /**
     * Constructor  // multi-choice list
     *
     * @param callback
     * @param properties
     * @return
     */
    @SuppressWarnings("rawtypes")
    public static AcerDialogFragment newInstance(MutiChoiceListDialogCallback callback, HashMap properties, CharSequence[] template) {
        AcerDialogFragment frag = new AcerDialogFragment();
        frag.setMutiChoiceCallback(callback);
        frag.setProperties(properties);
        frag.setDialogType(MUTICHOICE_LIST_DIALOG);
        // The array is stored as given, without copying.
        frag.setCharSeq(template);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The type, texts, items and callbacks live only in fields, so the instance is kept
        // across a configuration change rather than rebuilt empty.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String titleText = (String) mProperties.get(PROPERTY_TITLE_TEXT);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(titleText != null ? titleText : "");

        // An unknown type, including the default -1, falls through with only the title set.
        switch (mDialogType) {
            case ONE_BUTTON_DIALOG:
                // set the positive button
                String posButtonText = (String) mProperties.get(PROPERTY_POS_BUTTON_TEXT);

                alertDialogBuilder.setPositiveButton(posButtonText != null ? posButtonText : "",

                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (mOneBtnCallback != null) {
                                    mOneBtnCallback.clickButton();
                                }
                            }
                        }
                );
                // set the dialog message
                String messageText = (String) mProperties.get(PROPERTY_MSG_TEXT);
                if (messageText != null && !messageText.equals("")) {
                    alertDialogBuilder.setMessage(messageText);
                }
                break;

            case TWO_BUTTON_DIALOG:
                // set the positive button
                posButtonText = (String) mProperties.get(PROPERTY_POS_BUTTON_TEXT);
                // These listeners call mTwoBtnCallback directly, so the two-button dialog relies
                // on the callback passed to its factory.
                alertDialogBuilder.setPositiveButton((posButtonText != null ? posButtonText : ""),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mTwoBtnCallback.clickPositiveButton();
                            }
                        });

                // set the negative button
                String negButtonText = (String) mProperties.get(PROPERTY_NEG_BUTTON_TEXT);
                alertDialogBuilder.setNegativeButton((negButtonText != null ? negButtonText : ""),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mTwoBtnCallback.clickNegativeButton();
                            }
                        });

                // set the dialog message
                messageText = (String) mProperties.get(PROPERTY_MSG_TEXT);
                if (messageText != null && !messageText.equals("")) {
                    alertDialogBuilder.setMessage(messageText);
                }
                break;
            case INPUT_DIALOG:
                setInputDialog(alertDialogBuilder);
                break;
            case MUTICHOICE_LIST_DIALOG:
                setMutiChoiceListDialog(alertDialogBuilder);
                break;
        }
        // Callbacks and list items live only in fields, not in the arguments Bundle; they outlive
        // a configuration change because onCreate retains the instance.
        return alertDialogBuilder.create();
    }

    /**
     * Catches any exception thrown by the base show and prints its stack trace instead of passing
     * it on, so a failed show leaves no dialog on screen and the caller carries on.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Constructor set inputdialog
     *
     * @param alertDialogBuilder
     */
    private void setInputDialog(AlertDialog.Builder alertDialogBuilder) {
        // Inflated without a parent because setView below attaches the view to the dialog.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View rootView = inflater.inflate(R.layout.dialog_edit, null);

        String posButtonText = (String) mProperties.get(PROPERTY_POS_BUTTON_TEXT);
        String negButtonText = (String) mProperties.get(PROPERTY_NEG_BUTTON_TEXT);

        alertDialogBuilder.setView(rootView).setPositiveButton((posButtonText != null ? posButtonText : ""), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Both fields are read only when the button is clicked. If the second is empty the
                // first is passed alone, e.g. "123" gives "123"; otherwise the two are joined with
                // a hyphen, e.g. "123" and "7" give "123-7".
                EditText editText = rootView.findViewById(R.id.add_runnder_id);
                EditText editText2 = rootView.findViewById(R.id.add_runnder_id2);
                if (editText2.getText().toString().equals("")) {
                    mInputDialogCallback.clickPositiveButton(editText.getText().toString());
                } else {
                    mInputDialogCallback.clickPositiveButton(editText.getText().toString() + "-" +
                            editText2.getText().toString());
                }


            }
        })
                .setNegativeButton(negButtonText != null ? negButtonText : "", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mInputDialogCallback.clickNegativeButton();
                    }
                });
    }

    /**
     * Constructor set muti choice list dialog
     *
     * @param alertDialogBuilder
     */
    private void setMutiChoiceListDialog(AlertDialog.Builder alertDialogBuilder) {
        String posButtonText = (String) mProperties.get(PROPERTY_POS_BUTTON_TEXT);
        String negButtonText = (String) mProperties.get(PROPERTY_NEG_BUTTON_TEXT);
        mSelectedItems.clear();
        alertDialogBuilder.setPositiveButton((posButtonText != null ? posButtonText : ""), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // With nothing ticked, the positive button closes the dialog without calling the
                // callback.
                if (mSelectedItems.size() > 0)
                    mMutiChoiceListDialogCallback.clickPositiveButton(mSelectedItems);
            }
        })
                .setNegativeButton(negButtonText != null ? negButtonText : "", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        mMutiChoiceListDialogCallback.clickNegativeButton();
                    }
                })
                //add template
                .setMultiChoiceItems(mListItem, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        // Ticking adds the item's label and unticking removes one equal label, so
                        // the list holds labels in the order they were ticked; e.g. ticking B then
                        // A gives [B, A].
                        if (b) {
                            mSelectedItems.add((String) mListItem[i]);
                        } else if (mSelectedItems.contains((String) mListItem[i])) {
                            mSelectedItems.remove((String) mListItem[i]);
                        }
                    }
                });
    }


    //***************************************
    // setter / getter
    //***************************************

    private void setCallbackForOneBtn(OneBtnDialogCallback callback) {
        mOneBtnCallback = callback;
    }

    private void setCallbackForTwoBtn(TwoBtnDialogCallback callback) {
        mTwoBtnCallback = callback;
    }

    private void setCallbackForInput(InputDialogCallback callback) {
        mInputDialogCallback = callback;
    }

    private void setMutiChoiceCallback(MutiChoiceListDialogCallback callback) {
        mMutiChoiceListDialogCallback = callback;
    }


    private void setDialogType(int value) {
        mDialogType = value;
    }

    @SuppressWarnings("rawtypes")
    private void setProperties(HashMap properties) {
        // Keeps the caller's map itself, so later changes to it show up the next time the dialog
        // is built.
        mProperties = properties;
    }

    private void setCharSeq(CharSequence[] template) {
        mListItem = template;
    }


}
