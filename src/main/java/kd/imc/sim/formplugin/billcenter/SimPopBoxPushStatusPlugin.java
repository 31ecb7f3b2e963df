/*
 * Pop-up that, on OK, triggers the bill-center callback for the number entered in bill_no and then
 * disables OK so this form cannot send it again; the cancel branch closes the form.
 */
package kd.imc.sim.formplugin.billcenter;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.billcenter.issuecallback.BillCenterCallBackServiceImpl;

public class SimPopBoxPushStatusPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", "btncancel"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if ("btnok".equals(source.getKey())) {
            //根据bill_no回调推送对应数据
            String bill_no = (String) this.getView().getModel().getValue("bill_no");
            BillCenterCallBackServiceImpl billCenterCallBackService = new BillCenterCallBackServiceImpl();
            // If callbackToSystem throws, the disable step below is skipped and the button stays
            // usable.
            billCenterCallBackService.callbackToSystem(bill_no);
            //回调推送之后，将按钮设为不可用，防止多次点击。
            this.getView().setEnable(false, new String[]{"btnok"});
        }else if ("btncancel".equals(source.getKey())) {
            //取消按钮点击
            this.getView().close();
        }
    }

}
