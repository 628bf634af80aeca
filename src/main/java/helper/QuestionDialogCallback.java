/*
 * Answer hooks a question dialog calls for its positive and negative buttons.
 */
package helper;

public interface QuestionDialogCallback {
    void onPositiveClick();
    void onNegativeClick();
}
