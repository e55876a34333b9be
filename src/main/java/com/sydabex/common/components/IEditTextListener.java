package com.sydabex.common.components;

/**
 * Told when the user starts typing in a field (the keyboard comes up) and when the field is left
 * (the keyboard goes away).
 */
public interface IEditTextListener {

    void onEditTextLeave();

    void onEditTextEnter();
}
