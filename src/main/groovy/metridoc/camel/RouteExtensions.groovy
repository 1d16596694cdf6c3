package metridoc.camel

import org.apache.camel.builder.Builder
import org.apache.camel.model.AggregateDefinition
import org.apache.camel.model.ProcessorDefinition
import org.apache.camel.model.SplitDefinition
import org.apache.camel.processor.aggregate.GroupedBodyAggregationStrategy

/**
 * The route DSL's own steps, added to every Camel route definition as a Groovy extension module.
 */
class RouteExtensions {
    static final int BATCH_SIZE = 1000
    /** An aggregate is handed on after this long without a new body. */
    static final long BATCH_QUIET_TIME = 500

    /** Streams a file's lines, one message each, keeping the headers and setting CamelSplitIndex. */
    static SplitDefinition splitByLine(ProcessorDefinition self) {
        self.split(Builder.body().tokenize("\n")).streaming()
    }

    /** Gathers message bodies into a List, so that the next step gets them as one batch. */
    static AggregateDefinition aggregateBody(ProcessorDefinition self) {
        self.aggregate(Builder.constant(true), new GroupedBodyAggregationStrategy())
                .completionSize(BATCH_SIZE).completionTimeout(BATCH_QUIET_TIME)
    }
}
