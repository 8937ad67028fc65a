/*
 * Base for drivers that operate a controller's controls from code the way a user would. Each
 * helper optionally focuses the control, then sets its value or fires its action handler,
 * returning false when the control is null or cannot be operated. Buttons, text fields and radio
 * buttons are refused when disabled or hidden, whereas combos, sliders and toggles are not
 * checked. setSlider widens the slider's range by triggering its context menu's extend item until
 * the target fits, then clamps the value.
 */
package jalvazo.app;

import jalvazo.com.str.SmartFromatter;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

public abstract class NLFXAppControllerDriver<C extends NLFXAppController> {

    /**
     * Smallest change in a slider bound that counts as progress when extending; a smaller change
     * stops the extend loop.
     */
    private static final double SLIDER_THR = 1.0e-10;

    protected C controller;

    protected NLFXAppControllerDriver(C controller) {
        if (controller == null) {
            throw new IllegalArgumentException("controller is null.");
        }

        this.controller = controller;
    }

    protected final boolean setButton(Button button, String text) {
        if (button == null) {
            return false;
        }

        if (button.isFocusTraversable()) {
            button.requestFocus();
        }

        button.setText(text);

        return true;
    }

    protected final boolean pressButton(Button button) {
        if (button == null) {
            return false;
        }

        // isDisable is the button's own flag, while isDisabled also reflects a disabled ancestor;
        // either one, or being invisible, blocks the press.
        if (button.isDisable() || button.isDisabled() || !button.isVisible()) {
            return false;
        }

        if (button.isFocusTraversable()) {
            button.requestFocus();
        }

        EventHandler<ActionEvent> handler = button.getOnAction();
        if (handler == null) {
            return false;
        }

        // Calls the onAction handler directly with a fresh ActionEvent instead of using fire(), so
        // handlers added with addEventHandler are not reached.
        handler.handle(new ActionEvent());

        return true;
    }

    protected final <T> boolean setCombo(ComboBox<T> combo, T value) {
        if (combo == null) {
            return false;
        }

        if (combo.isFocusTraversable()) {
            combo.requestFocus();
        }

        combo.setValue(value);

        return true;
    }

    protected final <T> boolean hasComboItem(ComboBox<T> combo, T value) {
        if (combo == null) {
            return false;
        }

        if (value != null) {
            // Membership uses equals on the item list; a null value reports false.
            return combo.getItems().contains(value);
        } else {
            return false;
        }
    }

    protected final boolean selectCombo(ComboBox<?> combo, int index) {
        if (combo == null) {
            return false;
        }

        SingleSelectionModel<?> selectionModel = combo.getSelectionModel();
        if (selectionModel == null) {
            return false;
        }

        if (combo.isFocusTraversable()) {
            combo.requestFocus();
        }

        selectionModel.select(index);

        return true;
    }

    protected final boolean setSlider(Slider slider, double x) {
        if (slider == null) {
            return false;
        }

        if (slider.isFocusTraversable()) {
            slider.requestFocus();
        }

        // Extending continues while the target lies below the minimum; each round must lower the
        // minimum by at least SLIDER_THR, or the loop stops. For example, with min 0 and target
        // -5, an extend step that lowers min to -10 finishes in one round.
        double xmin = slider.getMin();
        while (x < xmin) {
            boolean extended = this.extendSlider(slider);
            if (!extended) {
                break;
            }

            double xmin_ = slider.getMin();
            if (xmin - xmin_ < SLIDER_THR) {
                break;
            }

            xmin = xmin_;
        }

        double xmax = slider.getMax();
        while (x > xmax) {
            boolean extended = this.extendSlider(slider);
            if (!extended) {
                break;
            }

            double xmax_ = slider.getMax();
            if (xmax_ - xmax < SLIDER_THR) {
                break;
            }

            xmax = xmax_;
        }

        // If extension could not reach the target, the value is clamped to the last recorded
        // bounds, e.g. a target of 120 with max stuck at 100 sets 100.
        x = Math.min(Math.max(xmin, x), xmax);

        slider.setValue(x);

        return true;
    }

    /**
     * Finds the first context menu item whose text contains extend in any letter case and runs its
     * handler; it returns false when there is no menu, no such item or no handler, which ends the
     * caller's loop.
     */
    private boolean extendSlider(Slider slider) {
        if (slider == null) {
            return false;
        }

        ContextMenu contextMenu = slider.getContextMenu();
        if (contextMenu == null) {
            return false;
        }

        List<MenuItem> menuItems = contextMenu.getItems();
        if (menuItems == null || menuItems.isEmpty()) {
            return false;
        }

        MenuItem extendMenuItem = null;
        for (MenuItem menuItem : menuItems) {

            String text = menuItem.getText();
            text = text == null ? null : text.toLowerCase();
            if (text != null && text.contains("extend")) {
                extendMenuItem = menuItem;
                break;
            }
        }

        if (extendMenuItem != null) {

            EventHandler<ActionEvent> handler = extendMenuItem.getOnAction();
            if (handler != null) {
                handler.handle(new ActionEvent());
                return true;
            }
        }

        return false;
    }

    protected final boolean setToggle(ToggleButton toggle, boolean selected) {
        if (toggle == null) {
            return false;
        }

        if (toggle.isFocusTraversable()) {
            toggle.requestFocus();
        }

        toggle.setSelected(selected);

        return true;
    }

    protected final boolean setTextField(TextField textField, String text, boolean withFocus) {
        if (textField == null) {
            return false;
        }

        if (withFocus && textField.isFocusTraversable()) {
            textField.requestFocus();
        }

        textField.setText(text);

        return true;
    }

    protected final boolean setTextField(TextField textField, Integer i, boolean withFocus) {
        if (i != null) {
            // Integers get a leading space before the digits, e.g. 42 becomes " 42"; a null number
            // leaves the field as it is and still reports success.
            return this.setTextField(textField, " " + i.toString(), withFocus);
        } else {
            return true;
        }
    }

    protected final boolean setTextField(TextField textField, Double x, boolean withFocus) {
        if (x != null) {
            // Doubles go through SmartFromatter.formatDouble; a null value likewise changes
            // nothing and returns true.
            return this.setTextField(textField, SmartFromatter.formatDouble(x), withFocus);
        } else {
            return true;
        }
    }

    protected final boolean enterTextField(TextField textField) {
        if (textField == null) {
            return false;
        }

        // Same disabled and visibility rules as pressButton; firing onAction stands in for
        // pressing Enter in the field.
        if (textField.isDisable() || textField.isDisabled() || !textField.isVisible()) {
            return false;
        }

        if (textField.isFocusTraversable()) {
            textField.requestFocus();
        }

        EventHandler<ActionEvent> handler = textField.getOnAction();
        if (handler == null) {
            return false;
        }

        handler.handle(new ActionEvent());

        return true;
    }

    protected final boolean selectRadioButton(RadioButton radioButton) {
        if (radioButton == null) {
            return false;
        }

        if (radioButton.isDisable() || radioButton.isDisabled() || !radioButton.isVisible()) {
            return false;
        }

        if (radioButton.isFocusTraversable()) {
            radioButton.requestFocus();
        }

        // Only selects and never deselects; the button's toggle group, if it has one, deselects
        // the group's other members.
        radioButton.setSelected(true);

        return true;
    }
}
