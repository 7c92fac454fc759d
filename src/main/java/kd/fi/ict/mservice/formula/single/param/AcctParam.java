package kd.fi.ict.mservice.formula.single.param;

import java.util.List;

/**
 * The detail params (leaf account number x assist combination) of one formula account.
 */
public class AcctParam {

    private final List<DetailAcctParam> detailAcctPatams;

    public AcctParam(List<DetailAcctParam> detailAcctPatams) {
        this.detailAcctPatams = detailAcctPatams;
    }

    public List<DetailAcctParam> getDetailAcctPatams() {
        return detailAcctPatams;
    }
}
