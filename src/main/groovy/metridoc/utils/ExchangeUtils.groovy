package metridoc.utils

import org.apache.camel.Exchange

class ExchangeUtils {
    /** The exchange's id, headers and body as text. */
    static String format(Exchange exchange) {
        "Exchange[id: ${exchange.exchangeId}, headers: ${exchange.in.headers}, body: ${exchange.in.body}]"
    }
}
