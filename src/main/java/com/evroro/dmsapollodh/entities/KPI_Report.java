/*
 * Carries one report line as strings filled through setters, so a new instance has every field
 * null until the reader sets it. The same shape serves both reports, with target and process
 * holding the two figures of whichever report filled it.
 */
package com.evroro.dmsapollodh.entities;

/**
 * One line of a report list: a KPI (table KPI_Report) with its target and what is done, or a
 * product of the sell-out report (table ReportSellOut) with its previous and current figures.
 */
public class KPI_Report {

    private String kpiCode;
    private String descr;
    private String sortNbr;
    private String target;
    private String process;

    public void setKpiCode(String kpiCode) {
        this.kpiCode = kpiCode;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public void setSortNbr(String sortNbr) {
        this.sortNbr = sortNbr;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }
}
