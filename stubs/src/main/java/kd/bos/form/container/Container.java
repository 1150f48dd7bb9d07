// Stands in for the host platform: a container (panel) control.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
