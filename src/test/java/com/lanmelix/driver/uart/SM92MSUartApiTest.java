/*
 * Runs the shared UART model jobs on the SM92MS model class.
 */
package com.lanmelix.driver.uart;

import com.lanmelix.driver.uart.api.SM92MSUartApi;

public class SM92MSUartApiTest extends UartModelTest {

    public SM92MSUartApiTest() {
        super("SM-92MS-V2.0", SM92MSUartApi::new);
    }
}
