package com.tellario.core.control;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Stand-in for the platform's Control: a bean whose start() runs once it is built and whose stop()
 * runs when it is destroyed.
 */
public abstract class Control implements InitializingBean, DisposableBean {

    protected abstract void start() throws Exception;

    protected abstract void stop() throws Exception;

    @Override
    public void afterPropertiesSet() throws Exception {
        start();
    }

    @Override
    public void destroy() throws Exception {
        stop();
    }
}
