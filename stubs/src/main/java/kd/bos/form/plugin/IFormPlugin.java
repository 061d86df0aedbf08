// Stand-in for the host platform's form plugin: the code behind an open form.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {

    IFormView getView();
}
