// Stand-in for the host platform's form view: an open page with its data model and page cache.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    String getPageId();

    IFormView getParentView();

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    void showSuccessNotification(String message);
}
