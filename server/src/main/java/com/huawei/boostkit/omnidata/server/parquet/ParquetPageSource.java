/*
 * Reads one split of a Parquet file on HDFS and returns its rows as Presto pages, pruning row
 * groups with the task filter. The constructor reads the footer, narrows the file schema to the
 * task's columns, and turns the task filter into per-column domains. It keeps only row groups
 * whose midpoint lies in the split and that pass the predicate, min/max statistics and bloom
 * filter checks, hands each kept group's column index store along, and wires a row reader over
 * them. nextPage fetches the next batch and builds one block per task column: partition keys and
 * columns absent from the file become run-length blocks, while file columns become lazy blocks
 * that read their data only when touched and only while their page is current. close releases the
 * reader once, and a failed construction closes the input stream instead.
 */
package com.huawei.boostkit.omnidata.server.parquet;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Closeables;
import com.huawei.boostkit.omnidata.exception.OmniDataException;
import com.huawei.boostkit.omnidata.exception.OmniDataUnsupportedException;
import com.huawei.boostkit.omnidata.model.Column;
import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.model.datasource.DataSource;
import com.huawei.boostkit.omnidata.model.datasource.hdfs.HdfsParquetDataSource;
import com.huawei.boostkit.omnidata.server.context.ServerContext;
import com.huawei.boostkit.omnidata.server.operator.filterandproject.FilterProjectOperator;
import com.huawei.boostkit.omnidata.server.pagesource.PageSource;
import com.huawei.boostkit.omnidata.server.pagesource.common.ValueConverter;
import com.huawei.boostkit.omnidata.server.pagesource.parquet.bloomfilter.BloomFilter2;
import com.huawei.boostkit.omnidata.server.pagesource.parquet.bloomfilter.BloomFilterStore;

import io.airlift.slice.Slice;
import io.prestosql.memory.context.AggregatedMemoryContext;
import io.prestosql.parquet.Field;
import io.prestosql.parquet.GroupField;
import io.prestosql.parquet.ParquetCorruptionException;
import io.prestosql.parquet.ParquetDataSource;
import io.prestosql.parquet.ParquetDataSourceId;
import io.prestosql.parquet.ParquetTypeUtils;
import io.prestosql.parquet.PrimitiveField;
import io.prestosql.parquet.RichColumnDescriptor;
import io.prestosql.parquet.predicate.Predicate;
import io.prestosql.parquet.predicate.PredicateUtils;
import io.prestosql.parquet.predicate.TupleDomainParquetPredicate;
import io.prestosql.spi.Page;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.LazyBlock;
import io.prestosql.spi.block.LazyBlockLoader;
import io.prestosql.spi.block.RunLengthEncodedBlock;
import io.prestosql.spi.predicate.Domain;
import io.prestosql.spi.predicate.TupleDomain;
import io.prestosql.spi.predicate.Range;
import io.prestosql.spi.predicate.SortedRangeSet;
import io.prestosql.spi.predicate.ValueSet;
import io.prestosql.spi.relation.DomainTranslator;
import io.prestosql.spi.relation.InputReferenceExpression;
import io.prestosql.spi.type.BigintType;
import io.prestosql.spi.type.DateType;
import io.prestosql.spi.type.DecimalType;
import io.prestosql.spi.type.DoubleType;
import io.prestosql.spi.type.IntegerType;
import io.prestosql.spi.type.NamedTypeSignature;
import io.prestosql.spi.type.RealType;
import io.prestosql.spi.type.SmallintType;
import io.prestosql.spi.type.TimestampType;
import io.prestosql.spi.type.TinyintType;
import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.TypeSignatureParameter;
import io.prestosql.spi.type.VarbinaryType;
import io.prestosql.spi.type.VarcharType;
import io.prestosql.sql.relational.RowExpressionDomainTranslator;
import io.prestosql.type.UuidType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.statistics.Statistics;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.ColumnPath;
import org.apache.parquet.hadoop.metadata.FileMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.internal.filter2.columnindex.ColumnIndexStore;
import org.apache.parquet.io.ColumnIO;
import org.apache.parquet.io.ColumnIOUtil;
import org.apache.parquet.io.GroupColumnIO;
import org.apache.parquet.io.MessageColumnIO;
import org.apache.parquet.io.PrimitiveColumnIO;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.MessageType;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Parquet Page Source
*/
public class ParquetPageSource
    implements PageSource {
    private static final Logger LOG = LoggerFactory.getLogger(ParquetPageSource.class);

    /**
     * Built from the JVM default zone's id when the class loads, and passed to the column chunk
     * reader for every file this class opens.
     */
    private static final DateTimeZone TIME_ZONE = DateTimeZone.forTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
    /**
     * Position count of the all-null blocks built in the constructor for columns the file lacks;
     * nextPage cuts regions from them, so a batch must not exceed this many rows.
     */
    private static final int DEFAULT_BLOCK_SIZE = 1024;

    /**
     * Reads batches and column blocks from the kept row groups; nextPage, the lazy loaders and
     * close all share it.
     */
    private final ParquetRowReader reader;

    private final MessageType fileSchema;

    private final List<String> columnNames;

    private final List<Type> columnTypes;

    private final List<Column> columns;

    /**
     * One entry per task column, in task order; empty when the column is not in the file or no
     * nested field of a row column matched.
     */
    private final List<Optional<Field>> fields;

    /**
     * Indexed by task column; non-null only for columns missing from the file, where it holds 1024
     * null positions.
     */
    private final Block<?>[] constantBlocks;

    /**
     * Field ids from the task columns, used as file field positions when useParquetColumnNames is
     * false.
     */
    private final int[] fieldIds;

    private final boolean useParquetColumnNames;

    /**
     * The file schema cut down to the task columns the file holds, in task order; descriptors,
     * column IO and column index paths all come from it.
     */
    private final MessageType requestedSchema;

    private final ParquetReaderOptions options = new ParquetReaderOptions();

    /**
     * Filled while the footer is read and reused by the bloom filter checks for each row group.
     */
    private final Map<ColumnChunkMetaData, Long> columnChunkCache = new HashMap<>();

    private final Predicate predicate;

    /**
     * Descriptors of the requested leaf columns, keyed by their path within the file schema.
     */
    private final Map<List<String>, RichColumnDescriptor> columnDescriptors;

    private final ParquetMetadata footer;

    /**
     * Per-column domains drawn from the task filter; TupleDomain.all when there is no filter or
     * none of it applies to readable columns.
     */
    private TupleDomain<ColumnDescriptor> effectivePredicate;

    /**
     * Counts nextPage calls; each lazy block loader records the value at its creation and refuses
     * to load once it has moved on.
     */
    private int pageId;

    private boolean closed;

    /**
     * Opens the file, reads its footer and chooses the row groups to scan. The steps must run in
     * this order: effectivePredicate needs fileSchema, requestedSchema and useParquetColumnNames,
     * and filterRowGroups needs predicate, effectivePredicate, columnDescriptors and footer. Any
     * data source other than HdfsParquetDataSource is rejected.
     */
    public ParquetPageSource(TaskSource taskSource)
        throws IOException {
        Objects.requireNonNull(taskSource);
        DataSource dataSource = taskSource.getDataSource();
        if (dataSource instanceof HdfsParquetDataSource) {
            HdfsParquetDataSource hdfsParquetDataSource = (HdfsParquetDataSource) dataSource;
            Path path = new Path(hdfsParquetDataSource.getPath());
            // The file system comes from the server-wide Hadoop configuration, so the path's
            // scheme picks the implementation.
            FileSystem fileSystem = FileSystem.get(path.toUri(), ServerContext.getConfiguration());
            FSDataInputStream inputStream = fileSystem.open(path);
            // A page source that fails to build closes its stream, since no caller can.
            try {
                // The content summary length is the file length the footer reader and the file
                // data source both use.
                ContentSummary cs = fileSystem.getContentSummary(path);

                footer = ParquetFooterReader.readFooter(inputStream, path, cs.getLength(), columnChunkCache);
                FileMetaData fileMetaData = footer.getFileMetaData();
                this.fileSchema = fileMetaData.getSchema();

                this.useParquetColumnNames = hdfsParquetDataSource.isUseParquetColumnNames();
                com.huawei.boostkit.omnidata.model.Predicate predicate = taskSource.getPredicate();
                // A task column with no match in the file yields an empty Optional here and is
                // dropped on the next line, so the requested schema can hold fewer fields than the
                // task has columns.
                List<Optional<org.apache.parquet.schema.Type>> projectionsOpt = predicate.getColumns().stream().map(column -> getParquetType(column, fileSchema, useParquetColumnNames)).collect(Collectors.toList());
                List<org.apache.parquet.schema.Type> parquetFields = projectionsOpt.stream().filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
                this.requestedSchema = new MessageType(fileSchema.getName(), parquetFields);

                this.columnDescriptors = ParquetTypeUtils.getDescriptors(fileSchema, requestedSchema);

                // Build Filter
                buildEffectivePredicate(predicate);
                // Combines the requested schema with effectivePredicate so that per-row-group
                // matching can test statistics and dictionaries.
                this.predicate = PredicateUtils.buildPredicate(requestedSchema, effectivePredicate, columnDescriptors);
                // Leaf descriptors in the order of the requested schema's paths, used for the
                // statistics and bloom filter checks.
                List<ColumnDescriptor> columns = getRequestedColumns(requestedSchema, columnDescriptors);

                // Filter RowGroups
                ParquetFileDataSource parquetDataSource = new ParquetFileDataSource(new ParquetDataSourceId(hdfsParquetDataSource.getPath()),
                        cs.getLength(), inputStream, options);
                ImmutableList.Builder<Optional<ColumnIndexStore>> blocksColumnIndices = ImmutableList.builder();
                // Fills blocksColumnIndices alongside the returned list, one entry per kept row
                // group, so the two stay index-aligned for the row group reader.
                List<BlockMetaData> rowGroups = filterRowGroups(hdfsParquetDataSource, parquetDataSource, columns, blocksColumnIndices);

                // Column IO over only the requested schema; fields built from it later read only
                // the columns that survived the projection.
                MessageColumnIO messageColumnIO = ParquetTypeUtils.getColumnIO(fileSchema, requestedSchema);

                AggregatedMemoryContext systemMemoryContext = AggregatedMemoryContext.newSimpleAggregatedMemoryContext();
                ColumnChunkReader columnChunkReader = new ColumnChunkReader(Optional.ofNullable(fileMetaData.getCreatedBy()), messageColumnIO, TIME_ZONE, systemMemoryContext, options);
                RowGroupReader rowGroupReader = new RowGroupReader(parquetDataSource, this.predicate, rowGroups, blocksColumnIndices.build());

                this.reader = new ParquetRowReader(columnChunkReader, rowGroupReader);

                // The loop below repeats the file lookup for each task column so that position i
                // of every per-column array matches task column i.
                int size = predicate.getColumns().size();
                this.constantBlocks = new Block<?>[size];
                this.fieldIds = new int[size];

                ImmutableList.Builder<String> columnNames = ImmutableList.builder();
                ImmutableList.Builder<Type> columnTypes = ImmutableList.builder();
                ImmutableList.Builder<Optional<Field>> fields = ImmutableList.builder();
                for (int columnIndex = 0; columnIndex < size; columnIndex++) {
                    Column column = predicate.getColumns().get(columnIndex);
                    String columnName = column.getName();
                    Type type = column.getType();

                    columnNames.add(columnName);
                    columnTypes.add(type);
                    fieldIds[columnIndex] = column.getFieldId();
                    Optional<org.apache.parquet.schema.Type> parquetType = getParquetType(column, fileSchema, useParquetColumnNames);
                    if (!parquetType.isPresent()) {
                        // A column missing from the file reads as nulls: one shared block of 1024
                        // null positions that nextPage trims to each batch.
                        constantBlocks[columnIndex] = RunLengthEncodedBlock.create(type, null, DEFAULT_BLOCK_SIZE);
                        fields.add(Optional.empty());
                    } else {
                        // With name lookup off, the file field at the column's field id gives the
                        // name; the lookup above returned present, so that id is below the field
                        // count.
                        Optional<Field> field = createField(type, ParquetTypeUtils.lookupColumnByName(messageColumnIO, useParquetColumnNames
                                ? columnName
                                : fileSchema.getFields().get(column.getFieldId()).getName()));
                        fields.add(field);
                    }
                }
                this.columnTypes = columnTypes.build();
                this.fields = fields.build();
                this.columnNames = columnNames.build();
                // Kept so nextPage can read the partition key flag and value of each column.
                this.columns = predicate.getColumns();
            } catch (IOException | RuntimeException e) {
                // The stream is opened before the try, so this is the only place it is released
                // when setup throws.
                Closeables.closeQuietly(inputStream);
                throw e;
            }
        } else {
            throw new OmniDataUnsupportedException("Unsupported this data source type");
        }
    }

    /**
     * Translates the task filter into tuple domains over input references, then rekeys them by
     * Parquet column descriptor. Only conjuncts the translator can turn into domains are kept; the
     * rest of the filter is not used for pruning.
     */
    private void buildEffectivePredicate(com.huawei.boostkit.omnidata.model.Predicate predicate) {
        this.effectivePredicate = TupleDomain.all();
        if (predicate.getFilter().isPresent()) {
            RowExpressionDomainTranslator rowExpressionDomainTranslator = new RowExpressionDomainTranslator(ServerContext.getMetadata());
            DomainTranslator.ColumnExtractor<InputReferenceExpression> inputReferenceExpressionColumnExtractor =
                (expression, domain) -> {
                    if (expression instanceof InputReferenceExpression) {
                        return Optional.of((InputReferenceExpression) expression);
                    }
                    return Optional.empty();
                };
            DomainTranslator.ExtractionResult<InputReferenceExpression> extractionResult = rowExpressionDomainTranslator.fromPredicate(FilterProjectOperator.buildConnectorSession(), predicate.getFilter().get(), inputReferenceExpressionColumnExtractor);
            // The channel of each task column that the requested schema holds, in its order.
            List<Integer> channels = IntStream.range(0, predicate.getColumns().size()).boxed()
                    .filter(channel -> getParquetType(predicate.getColumns().get(channel), fileSchema, useParquetColumnNames).isPresent())
                    .collect(Collectors.toList());
            // Maps each surviving channel to its leaf descriptor so that an input reference's
            // field number can find the Parquet column.
            Map<Integer, RichColumnDescriptor> descriptorsByFieldIndex = getDescriptorsByFieldIndex(fileSchema, requestedSchema, channels);
            this.effectivePredicate = toColumnDomains(descriptorsByFieldIndex, extractionResult.getTupleDomain());
        }
    }

    /**
     * Returns a column index store for one row group, or empty when the options disable column
     * indexes or no column chunk in the group has both a column index and an offset index
     * reference. When present, it covers every requested column path, not only those the filter
     * names.
     */
    private static Optional<ColumnIndexStore> getColumnIndexStore(
            ParquetDataSource parquetDataSource,
            BlockMetaData blockMetadata,
            Map<List<String>, RichColumnDescriptor> descriptorsByPath,
            ParquetReaderOptions options) {
        if (!options.isUseColumnIndex()) {
            return Optional.empty();
        }

        boolean hasColumnIndex = false;
        for (ColumnChunkMetaData column : blockMetadata.getColumns()) {
            if (column.getColumnIndexReference() != null && column.getOffsetIndexReference() != null) {
                hasColumnIndex = true;
                break;
            }
        }

        if (!hasColumnIndex) {
            return Optional.empty();
        }

        Set<ColumnPath> paths = new HashSet<>();
        for (List<String> path : descriptorsByPath.keySet()) {
            paths.add(ColumnPath.get(path.toArray(new String[0])));
        }
        return Optional.of(ColumnIndexReader.create(parquetDataSource, blockMetadata, paths));
    }

    /**
     * Keys each requested leaf descriptor by the task channel of its top-level field. Example:
     * task columns a, b, c with b missing from the file give channels [0, 2]; the requested schema
     * holds a at index 0 and c at index 1, so path ["c"] has field index 1 and is stored under
     * channel 2. Every leaf of a group field shares its top-level name, so a later leaf replaces
     * an earlier one under the same channel.
     */
    public static Map<Integer, RichColumnDescriptor> getDescriptorsByFieldIndex(MessageType fileSchema, MessageType requestedSchema, List<Integer> channels)
    {
        Map<Integer, RichColumnDescriptor> descriptorsByIndex = new HashMap<>();
        List<PrimitiveColumnIO> columns = ParquetTypeUtils.getColumns(fileSchema, requestedSchema);
        for (String[] paths : fileSchema.getPaths()) {
            ParquetTypeUtils.getDescriptor(columns, Arrays.asList(paths))
                    .ifPresent(columnDescriptor -> descriptorsByIndex.put(channels.get(requestedSchema.getFieldIndex(paths[0])), columnDescriptor));
        }
        return descriptorsByIndex;
    }

    private TupleDomain<ColumnDescriptor> toColumnDomains(
            Map<Integer, RichColumnDescriptor> descriptorsByFieldIndex,
            TupleDomain<InputReferenceExpression> tupleDomain) {
        // An unsatisfiable filter gives all here rather than none, so it prunes no row group at
        // this stage.
        if (tupleDomain.isNone()) {
            return TupleDomain.all();
        }

        ImmutableMap.Builder<ColumnDescriptor, Domain> map = ImmutableMap.builder();
        tupleDomain.getDomains().get().forEach((expression, set) -> {
            String typeBase = expression.getType().getTypeSignature().getBase();
            // Domains on map, array and row columns are dropped, as are those whose channel has no
            // descriptor, so the result holds only primitive, pushable columns.
            if ("map".equals(typeBase) || "array".equals(typeBase) || "row".equals(typeBase)) {
                return;
            }
            RichColumnDescriptor descriptor = descriptorsByFieldIndex.get(expression.getField());
            if (set.getType() instanceof DecimalType || set.getType() instanceof TimestampType) {
                // decimal and timestamp domains are not pushed down
                return;
            }
            if (descriptor != null) {
                map.put(descriptor, set);
            }
        });
        return TupleDomain.withColumnDomains(map.build());
    }

    /**
     * Returns the next batch as a page, or empty once the reader reports no rows or the source is
     * closed, closing it in that case. pageId moves forward first, so loaders made for an earlier
     * page fail their check if they are loaded after this call. A PrestoException closes the
     * source and is rethrown as OmniDataException with the same message.
     */
    @Override
    public Optional<Page> nextPage() {
        try {
            pageId++;
            int batchSize = reader.nextBatch();

            if (closed || batchSize <= 0) {
                close();
                return Optional.empty();
            }

            Block[] blocks = new Block[fieldIds.length];
            for (int fieldId = 0; fieldId < blocks.length; fieldId++) {
                Column column = columns.get(fieldId);
                // Partition keys are not stored in the file; the value is converted from its
                // string form to the column type and repeated over the batch, and a null value or
                // a failed conversion gives a null block.
                if (column.isPartitionKey()) {
                    Object valueObj = null;
                    if (column.getPartitionKeyValue() != null) {
                        String partitionValue = column.getPartitionKeyValue().toString();
                        valueObj = ValueConverter.convert(partitionValue, column.getType(), column.getName()).orElse(null);
                    }
                    blocks[fieldId] = RunLengthEncodedBlock.create(column.getType(), valueObj, batchSize);
                    continue;
                }

                if (constantBlocks[fieldId] == null) {
                    Type type = columnTypes.get(fieldId);
                    Optional<Field> field = fields.get(fieldId);
                    // Looks the column up again for each page; an index of -1 means the name is
                    // not in the file, which also yields a null block.
                    int columnIndex = (useParquetColumnNames) ? ParquetTypeUtils.getFieldIndex(fileSchema, columnNames.get(fieldId)) : fieldIds[fieldId];
                    if (columnIndex == -1 || !field.isPresent()) {
                        blocks[fieldId] = RunLengthEncodedBlock.create(type, null, batchSize);
                    } else {
                        // The loader reads the column only when the block is first accessed, so
                        // columns a consumer never touches are never decoded.
                        blocks[fieldId] = new LazyBlock(batchSize, new FieldBlockLoader(field.get()));
                    }
                } else {
                    // Takes the first batchSize positions of the 1024-position null block made in
                    // the constructor.
                    blocks[fieldId] = constantBlocks[fieldId].getRegion(0, batchSize);
                }
            }
            return Optional.of(new Page(batchSize, blocks));
        } catch (PrestoException prestoException) {
            closeOnError(prestoException);
            throw new OmniDataException(prestoException.getMessage());
        }
    }

    /**
     * Idempotent: the flag is set before the reader closes, so a close that throws is not tried
     * again by later calls.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            reader.close();
        } catch (IOException e) {
            throw new OmniDataException("Close parquetReader failed : " + e.getMessage());
        }
    }

    /**
     * Rejects a null cause, then closes the source; the cause is only used for that check.
     */
    private void closeOnError(Throwable errorException) {
        Objects.requireNonNull(errorException, "throwable is null");
        close();
    }

    /**
     * Finds the file's top-level type for a task column, by name or by field id. With field ids,
     * an id at or beyond the field count gives empty, as does a name not found in the schema.
     */
    private static Optional<org.apache.parquet.schema.Type> getParquetType(
            Column column,
            MessageType messageType,
            boolean useParquetColumnNames) {
        if (useParquetColumnNames) {
            return Optional.ofNullable(ParquetTypeUtils.getParquetTypeByName(column.getName(), messageType));
        }
        if (column.getFieldId() < messageType.getFieldCount()) {
            return Optional.of(messageType.getType(column.getFieldId()));
        }
        return Optional.empty();
    }

    /**
     * Builds the reader field tree for a column. A field counts as required unless it is OPTIONAL,
     * so REPEATED fields are treated as required too. Row types recurse through createGroupField,
     * map and array types throw, and any other type must sit on a primitive column IO.
     */
    private static Optional<Field> createField(Type type, ColumnIO columnIO) {
        if (columnIO == null) {
            return Optional.empty();
        }

        boolean required = columnIO.getType().getRepetition() != org.apache.parquet.schema.Type.Repetition.OPTIONAL;
        int repetitionLevel = ColumnIOUtil.columnRepetitionLevel(columnIO);
        int definitionLevel = ColumnIOUtil.columnDefinitionLevel(columnIO);
        if ("row".equals(type.getTypeSignature().getBase())) {
            return createGroupField(columnIO, type, repetitionLevel, definitionLevel, required);
        }

        if ("map".equals(type.getTypeSignature().getBase()) || "array".equals(type.getTypeSignature().getBase())) {
            throw new UnsupportedOperationException("Omni data server doesn't support map or array type now.");
        }

        if (columnIO instanceof PrimitiveColumnIO) {
            PrimitiveColumnIO primitiveColumnIO = (PrimitiveColumnIO) columnIO;
            RichColumnDescriptor column = new RichColumnDescriptor(primitiveColumnIO.getColumnDescriptor(), columnIO
                    .getType().asPrimitiveType());
            return Optional.of(new PrimitiveField(type, repetitionLevel, definitionLevel, required, column, primitiveColumnIO.getId()));
        }
        throw new OmniDataException("Expect PrimitiveObject but found " + columnIO.getClass());
    }

    /**
     * Matches each named row field, lowercased with the English locale, to a child column of the
     * group by name. An unmatched child leaves an empty slot in the field list; if no child
     * matches at all, the whole row field is empty. Each row field must carry a name, since the
     * name is read with get().
     */
    private static Optional<Field> createGroupField(ColumnIO groupColumnIO, Type type, int repetitionLevel, int definitionLevel, boolean required) {
        if (!(groupColumnIO instanceof GroupColumnIO)) {
            throw new OmniDataException("Get Map fields failed for columnIO is not a GroupColumnIo");
        }
        GroupColumnIO columnIO = (GroupColumnIO) groupColumnIO;
        ImmutableList.Builder<Optional<Field>> fieldsBuilder = ImmutableList.builder();
        List<TypeSignatureParameter> parameters = type.getTypeSignature().getParameters();
        boolean structHasParameters = false;
        for (int i = 0; i < parameters.size(); i++) {
            NamedTypeSignature namedTypeSignature = parameters.get(i).getNamedTypeSignature();
            String name = namedTypeSignature.getName().get().toLowerCase(Locale.ENGLISH);
            Optional<Field> fieldOptional
                    = createField(type.getTypeParameters().get(i), ParquetTypeUtils.lookupColumnByName(columnIO, name));
            structHasParameters |= fieldOptional.isPresent();
            fieldsBuilder.add(fieldOptional);
        }
        if (structHasParameters) {
            return Optional.of(new GroupField(type, repetitionLevel, definitionLevel, required, fieldsBuilder.build()));
        }
        return Optional.empty();
    }

    /**
     * Keeps a row group only if its midpoint falls in this split and it passes the predicate match
     * and shouldReadRowGroup. Example: first data page at offset 4000 with compressed size 2000
     * gives midpoint 5000, which the split starting at 4096 with length 4096 owns and the split
     * starting at 0 with length 4096 does not. The column index and bloom filter stores are built
     * for every row group, before the split test.
     */
    private List<BlockMetaData> filterRowGroups(HdfsParquetDataSource dataSource, ParquetDataSource parquetDataSource, List<ColumnDescriptor> columns,
            ImmutableList.Builder<Optional<ColumnIndexStore>> blocksColumnIndices) throws IOException {
        // Filter RowGroups
        ImmutableList.Builder<BlockMetaData> blocks = ImmutableList.builder();
        long start = dataSource.getStart();
        long length = dataSource.getLength();
        List<BlockMetaData> blocksMeta = footer.getBlocks();
        for (BlockMetaData block : blocksMeta) {
            // a row group belongs to the split that contains its midpoint
            long midpoint = block.getColumns().get(0).getFirstDataPageOffset() + block.getCompressedSize() / 2L;
            // column index for min/max filtering
            Optional<ColumnIndexStore> columnIndexStore = getColumnIndexStore(parquetDataSource, block, columnDescriptors, options);
            // bloomFilter
            Optional<BloomFilterStore> bloomFilterStore = getBloomFilterStore(parquetDataSource, block, effectivePredicate, columnChunkCache);
            boolean splitContainsBlock = start <= midpoint && midpoint < start + length;
            if (splitContainsBlock
                    && PredicateUtils.predicateMatches(predicate, block, parquetDataSource, columnDescriptors, effectivePredicate, false)
                    && shouldReadRowGroup(columns, block, parquetDataSource, new HashMap(columnDescriptors), bloomFilterStore)) {
                blocks.add(block);
                blocksColumnIndices.add(columnIndexStore);
            }
        }
        return blocks.build();
    }

    /**
     * Returns a bloom filter store covering only the columns the predicate names, or empty when
     * the predicate is all or none or no column chunk in the row group has a bloom filter
     * according to the shared cache.
     */
    private Optional<BloomFilterStore> getBloomFilterStore(
            ParquetDataSource parquetDataSource,
            BlockMetaData blockMetadata,
            TupleDomain<ColumnDescriptor> parquetTupleDomain,
            Map<ColumnChunkMetaData, Long> columnChunkCache) {
        if (parquetTupleDomain.isAll() || parquetTupleDomain.isNone()) {
            return Optional.empty();
        }

        boolean hasBloomFilter = blockMetadata.getColumns().stream().anyMatch(column -> BloomFilterStore.hasBloomFilter(column, columnChunkCache));
        if (!hasBloomFilter) {
            return Optional.empty();
        }

        Map<ColumnDescriptor, Domain> parquetDomains = parquetTupleDomain.getDomains()
                .orElseThrow(() -> new IllegalStateException("Predicate other than none should have domains"));
        Set<ColumnPath> columnsFilteredPaths = parquetDomains.keySet().stream()
                .map(column -> ColumnPath.get(column.getPath()))
                .collect(ImmutableSet.toImmutableSet());

        return Optional.of(new BloomFilterStore(parquetDataSource, blockMetadata, columnsFilteredPaths, columnChunkCache));
    }

    /**
     * Collects the min/max statistics of each column chunk whose path matches a known descriptor;
     * chunks without statistics are left out.
     */
    private Map<ColumnDescriptor, Statistics<?>> getStatistics(BlockMetaData blockMetadata, Map<List<String>, ColumnDescriptor> descriptorsByPath) {
        ImmutableMap.Builder<ColumnDescriptor, Statistics<?>> statistics = ImmutableMap.builder();
        for (ColumnChunkMetaData columnMetaData : blockMetadata.getColumns()) {
            Statistics<?> columnStatistics = columnMetaData.getStatistics();
            if (columnStatistics != null) {
                ColumnDescriptor descriptor = descriptorsByPath.get(Arrays.asList(columnMetaData.getPath().toArray()));
                if (descriptor != null) {
                    statistics.put(descriptor, columnStatistics);
                }
            }
        }
        return statistics.build();
    }

    /**
     * Value counts per column chunk, keyed the same way as getStatistics, which
     * filterColumnsByStatistics needs to read statistics as a domain.
     */
    private Map<ColumnDescriptor, Long> getValueCounts(BlockMetaData blockMetadata, Map<List<String>, ColumnDescriptor> descriptorsByPath)
    {
        ImmutableMap.Builder<ColumnDescriptor, Long> valueCounts = ImmutableMap.builder();
        for (ColumnChunkMetaData columnMetaData : blockMetadata.getColumns()) {
            ColumnDescriptor descriptor = descriptorsByPath.get(Arrays.asList(columnMetaData.getPath().toArray()));
            if (descriptor != null) {
                valueCounts.put(descriptor, columnMetaData.getValueCount());
            }
        }
        return valueCounts.build();
    }

    /**
     * Splits the filtered columns by what their statistics prove. Example with predicate x in [10,
     * 20]: stats 12..15 are contained, so x is dropped; stats 15..30 overlap, so x is kept; stats
     * 30..40 do not overlap, which returns an empty list at once. Columns without statistics are
     * always kept, and a column with statistics but no value count throws.
     */
    private List<ColumnDescriptor> filterColumnsByStatistics(TupleDomain<ColumnDescriptor> parquetTupleDomain,
                                                             List<ColumnDescriptor> columns,
                                                             Map<ColumnDescriptor, Long> columnValueCounts,
                                                             Map<ColumnDescriptor, Statistics<?>> columnStatistics,
                                                             ParquetDataSourceId parquetDataSourceId) throws ParquetCorruptionException {
        Map<ColumnDescriptor, io.prestosql.spi.predicate.Domain> predicateColumns = parquetTupleDomain.getDomains()
                .orElseThrow(() -> new IllegalStateException("Effective predicate other than none should have domains"));
        ImmutableList.Builder<ColumnDescriptor> filteredColumnBuilder = ImmutableList.builder();
        for (ColumnDescriptor columnDescriptor : columns) {
            io.prestosql.spi.predicate.Domain columnPredicateDomain = predicateColumns.get(columnDescriptor);
            if (columnPredicateDomain == null) {
                continue;
            }

            Statistics<?> statistics = columnStatistics.get(columnDescriptor);
            if (statistics == null || statistics.isEmpty()) {
                filteredColumnBuilder.add(columnDescriptor);
                continue;
            }

            Long valueCount = columnValueCounts.get(columnDescriptor);
            if (valueCount == null) {
                throw new IllegalArgumentException(String.format("Missing columnValueCount for column %s in %s", columnDescriptor, parquetDataSourceId));
            }

            Domain columnDomain = TupleDomainParquetPredicate.getDomain(columnPredicateDomain.getType(), valueCount, statistics, parquetDataSourceId, columnDescriptor.toString(), false);
            // verify that statistics domain overlaps with the column predicate
            if (!columnPredicateDomain.overlaps(columnDomain)) {
                return Collections.emptyList();
            }
            // a column whose predicate domain contains the statistics domain needs no further filtering
            if (!columnPredicateDomain.contains(columnDomain)) {
                filteredColumnBuilder.add(columnDescriptor);
            }
        }

        return filteredColumnBuilder.build();
    }

    /**
     * Rejects empty row groups, runs the statistics pass, and then lets the bloom filter rule the
     * group out.
     */
    private boolean shouldReadRowGroup(List<ColumnDescriptor> columns, BlockMetaData blockMetadata, ParquetDataSource parquetDataSource,
            Map<List<String>, ColumnDescriptor> descriptorsByPath, Optional<BloomFilterStore> bloomFilterStore) throws IOException {
        if (blockMetadata.getRowCount() == 0) {
            return false;
        }

        // columnsFilteredPaths contains columns that cannot be excluded by using range statistics.
        Map<ColumnDescriptor, Statistics<?>> stats = getStatistics(blockMetadata, descriptorsByPath);
        Map<ColumnDescriptor, Long> valueCounts = getValueCounts(blockMetadata, descriptorsByPath);
        List<ColumnDescriptor> columnsFilteredPaths = filterColumnsByStatistics(effectivePredicate, columns, valueCounts, stats, parquetDataSource.getId());
        // An empty list from the statistics pass returns true without consulting the bloom filter.
        if (columnsFilteredPaths.isEmpty()) {
            return true;
        }

        // if bloomFilter does not contain the effectivePredicate, skip the row group
        if (bloomFilterStore.isPresent() && !bloomFilterMatches(effectivePredicate, columns, bloomFilterStore.get())) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("use BloomFilter filter RowGroup");
            }
            return false;
        }

        return true;
    }

    /**
     * Returns false only when some column's predicate is a finite set of values none of which
     * hashes into that column's bloom filter. Example: x IN (3, 7) with a filter holding neither
     * rejects the group. Columns with no domain, a domain that allows null, a non-discrete domain
     * or no stored filter are skipped.
     */
    private boolean bloomFilterMatches(TupleDomain<ColumnDescriptor> parquetTupleDomain, List<ColumnDescriptor> columns, BloomFilterStore bloomFilterStore) {
        Objects.requireNonNull(bloomFilterStore, "bloomFilterStore is null");

        if (parquetTupleDomain.isNone()) {
            return false;
        }

        Map<ColumnDescriptor, io.prestosql.spi.predicate.Domain> parquetDomains = parquetTupleDomain.getDomains()
                .orElseThrow(() -> new IllegalStateException("Effective predicate other than none should have domains"));

        for (ColumnDescriptor column : columns) {
            Domain effectivePredicateDomain = parquetDomains.get(column);

            if (effectivePredicateDomain == null || effectivePredicateDomain.isNullAllowed()) {
                continue;
            }

            Collection<Object> discreteValues = getDiscreteValues(effectivePredicateDomain.getValues());
            if (discreteValues.isEmpty()) {
                continue;
            }
            ColumnPath columnPath = ColumnPath.get(column.getPath());
            Optional<BloomFilter2> optionalBloomFilter = bloomFilterStore.getBloomFilter(columnPath);
            if (optionalBloomFilter.isPresent()) {
                BloomFilter2 bloomFilter = optionalBloomFilter.get();
                if (discreteValues.stream().noneMatch(value -> bloomFilterContains(bloomFilter, value, effectivePredicateDomain.getType()))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Gives the values only for a SortedRangeSet made wholly of single-value ranges, so x IN (1,
     * 2) gives [1, 2] while x > 5, all or none give an empty list.
     */
    private Collection<Object> getDiscreteValues(ValueSet values) {
        if (values.isNone() || values.isAll() || !(values instanceof SortedRangeSet)
                || !values.getRanges().getOrderedRanges().stream().allMatch(Range::isSingleValue)) {
            return Collections.emptyList();
        }
        return values.getRanges().getOrderedRanges().stream().map(Range::getSingleValue).collect(Collectors.toList());
    }

    /**
     * Hashes the value the way its Parquet physical type is stored before probing: 32-bit integer
     * types and dates as int, bigint as long, real as the float held in the low 32 bits, and
     * varchar, varbinary and uuid as binary. Any other type returns true, so it never excludes a
     * row group.
     */
    private boolean bloomFilterContains(BloomFilter2 bloomFilter, Object value, io.prestosql.spi.type.Type type) {
        if (type == TinyintType.TINYINT || type == SmallintType.SMALLINT || type == IntegerType.INTEGER || type == DateType.DATE) {
            assert value instanceof Number;
            return bloomFilter.findHash(bloomFilter.hash(Math.toIntExact(((Number) value).longValue())));
        }
        if (type == BigintType.BIGINT) {
            assert value instanceof Number;
            return bloomFilter.findHash(bloomFilter.hashLong(((Number) value).longValue()));
        }
        if (type == DoubleType.DOUBLE) {
            assert value instanceof Double;
            return bloomFilter.findHash(bloomFilter.hash((Double) value));
        }
        if (type == RealType.REAL) {
            assert value instanceof Number;
            return bloomFilter.findHash(bloomFilter.hash(Float.intBitsToFloat(Math.toIntExact(((Number) value).longValue()))));
        }
        if (type instanceof VarcharType || type instanceof VarbinaryType) {
            assert value instanceof Slice;
            return bloomFilter.findHash(bloomFilter.hash(Binary.fromConstantByteBuffer(((Slice) value).toByteBuffer())));
        }
        if (type instanceof UuidType) {
            assert value instanceof Slice;
            return bloomFilter.findHash(bloomFilter.hash(Binary.fromConstantByteArray(((Slice) value).getBytes())));
        }
        return true;
    }

    /**
     * Keeps the requested schema's path order and skips any path without a descriptor.
     */
    private List<ColumnDescriptor> getRequestedColumns(MessageType requestedSchema, Map<List<String>, RichColumnDescriptor> descriptorsByPath) {
        ImmutableList.Builder<ColumnDescriptor> columns = ImmutableList.builder();
        for (String[] paths : requestedSchema.getPaths()) {
            RichColumnDescriptor descriptor = descriptorsByPath.get(Arrays.asList(paths));
            if (descriptor != null) {
                columns.add(descriptor);
            }
        }
        return columns.build();
    }

    /**
     * Reads one column's block for the page that created it, at most once; loading after nextPage
     * has moved to another page fails the state check.
     */
    private final class FieldBlockLoader
        implements LazyBlockLoader<LazyBlock<?>> {
        private final int expectedPageId;

        private final Field field;

        private boolean loaded;

        public FieldBlockLoader(Field field) {
            this.expectedPageId = pageId;
            this.field = Objects.requireNonNull(field, "field is null");
        }

        @Override
        public final void load(LazyBlock block) {
            if (loaded) {
                return;
            }
            Preconditions.checkState(expectedPageId == pageId);
            try {
                // The reader returns the column's values for its current batch, which is why a
                // loader from an earlier page must not run.
                Block columnBlock = reader.readBlock(field);
                block.setBlock(columnBlock);
            } catch (ParquetCorruptionException e) {
                throw new OmniDataException("Hive bad data " + e.getLocalizedMessage());
            } catch (IOException e) {
                throw new OmniDataException("Hive cursor error " + e.getLocalizedMessage());
            }
            // Set only after setBlock succeeds, so a load that throws can be attempted again.
            loaded = true;
        }
    }
}
