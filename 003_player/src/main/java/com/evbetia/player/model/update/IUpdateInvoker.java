package com.evbetia.player.model.update;

/**
 * <code>IUpdateInvoker</code> is responsible for invoking an update
 * in a given schedule.
 *
 */
public interface IUpdateInvoker {


    /**
     * start and stop control the schedule described by getPeriod and isRunOnStart.
     */
    public void start();

    public void stop();

    public void setSupressSubsequentTraces(boolean value);

    public int getPeriod();

    public boolean isRunOnStart();

}
