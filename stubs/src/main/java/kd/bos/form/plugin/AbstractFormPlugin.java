// Stand-in for the host platform's base of form plugins, bound to their view.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public abstract class AbstractFormPlugin implements IFormPlugin {

    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public IFormView getView() {
        return view;
    }
}
