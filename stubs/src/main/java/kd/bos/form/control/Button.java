// Stands in for the host platform: a button control.
package kd.bos.form.control;

public class Button extends Control {
}
