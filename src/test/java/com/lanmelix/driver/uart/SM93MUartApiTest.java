/*
 * Runs the shared UART model jobs on the SM93M model class.
 */
package com.lanmelix.driver.uart;

import com.lanmelix.driver.uart.api.SM93MUartApi;

public class SM93MUartApiTest extends UartModelTest {

    public SM93MUartApiTest() {
        super("SM-93M-V1.2", SM93MUartApi::new);
    }
}
