package metridoc.camel

import groovy.sql.Sql
import org.apache.camel.Component
import org.apache.camel.Consumer
import org.apache.camel.Endpoint
import org.apache.camel.Exchange
import org.apache.camel.Processor
import org.apache.camel.Producer
import org.apache.camel.support.DefaultComponent
import org.apache.camel.support.DefaultConsumer
import org.apache.camel.support.DefaultEndpoint
import org.apache.camel.support.DefaultProducer

import javax.sql.DataSource

/**
 * Camel component sqlplus: the URI's remaining part is the SQL and the option dataSource names a
 * data source in the registry. As a producer it runs the statement with each #name bound from the
 * body: a Map once, a List of maps as one batch. As a consumer it runs its select once and hands on
 * one message whose body is the ResultSet, closed once the route is done with it.
 */
class SqlPlusComponent extends DefaultComponent {
    protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters) {
        String name = getAndRemoveParameter(parameters, "dataSource", String)
        new SqlPlusEndpoint(uri, this, remaining.trim(), camelContext.registry.lookupByNameAndType(name, DataSource))
    }
}

class SqlPlusEndpoint extends DefaultEndpoint {
    final DataSource dataSource
    /** The SQL with a ? for each #name, and the names in their order. */
    final String statement
    final List<String> names = []

    SqlPlusEndpoint(String uri, Component component, String sql, DataSource dataSource) {
        super(uri, component)
        this.dataSource = dataSource
        statement = sql.replaceAll(/#(\w+)/) { all, name -> names << name; "?" }
    }

    Producer createProducer() {
        new DefaultProducer(this) {
            void process(Exchange exchange) {
                def body = exchange.in.body
                def sql = new Sql(dataSource)
                if (body instanceof Map) {
                    sql.executeUpdate(statement, parameters(body))
                } else {
                    sql.withBatch(statement) { batch -> body.each { batch.addBatch(parameters(it)) } }
                }
            }
        }
    }

    Consumer createConsumer(Processor processor) {
        new DefaultConsumer(this, processor) {
            protected void doStart() {
                super.doStart()
                Thread.start("sqlplus") { query() }
            }

            private void query() {
                try {
                    dataSource.connection.withCloseable { connection ->
                        connection.prepareStatement(statement).withCloseable { select ->
                            def exchange = createExchange(false)
                            exchange.in.body = select.executeQuery()
                            getProcessor().process(exchange)
                            if (exchange.exception) {
                                handleException(exchange.exception)
                            }
                        }
                    }
                } catch (Exception e) {
                    handleException(e)
                }
            }
        }
    }

    private List parameters(Map row) {
        names.collect { row[it] }
    }
}
