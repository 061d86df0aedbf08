package kd.fi.bcm.service;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.invest.api.dto.InvResultDTO;
import kd.fi.bcm.business.invest.api.dto.InvShareRelaDTO;
import kd.fi.bcm.business.invest.api.helper.InvShareRelaHelper;

/**
 * The investment service (InvestMsService): adds shareholdings given as the JSON of a list of
 * shareholdings, and answers the JSON of the result.
 */
public class InvestMsServiceImpl {

    public String addInvShareRela(String param) throws IOException {
        InvShareRelaDTO[] dtos = JSONUtils.cast(param, InvShareRelaDTO[].class);
        // A null array from the parse is saved as an empty list.
        List<InvShareRelaDTO> list = dtos == null ? java.util.Collections.emptyList() : Arrays.asList(dtos);
        InvResultDTO result = InvShareRelaHelper.save(list);
        return JSONUtils.toString(result);
    }
}
