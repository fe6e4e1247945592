import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.WhileStmt;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JavaCodeAugmentationTest {

    private static final String SUM = "class Sum { int total(int[] values) { int sum = 0; int count = 0;"
        + " for (int i = 0; i < values.length; i++) { sum += values[i]; count++; } return sum; } }";

    private static CompilationUnit parse(String code) {
        return new JavaParser().parse(code).getResult().orElseThrow();
    }

    // Runs one of the program's private augmentation steps on a node
    private static void apply(String step, Class<?> type, Object node) throws Exception {
        Method method = JavaCodeAugmentation.class.getDeclaredMethod(step, type);
        method.setAccessible(true);
        method.invoke(null, node);
    }

    @Test
    void mainPrintsAugmentedSourceOfTheFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("Sum.java");
        Files.writeString(file, SUM);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            JavaCodeAugmentation.main(new String[] {file.toString()});
        } finally {
            System.setOut(console);
        }
        String printed = out.toString().strip();
        assertNotEquals(parse(SUM).toString().strip(), parse(printed).toString().strip());
    }

    @Test
    void sourceTheParserCannotReadThrows() {
        assertThrows(NoSuchElementException.class,
            () -> JavaCodeAugmentation.augmentJavaCode("class A { String s = \"open; }"));
    }

    @Test
    void forLoopBecomesInitializerThenWhileLoopEndingWithUpdate() throws Exception {
        CompilationUnit cu = parse(SUM);
        apply("transformForLoopToWhile", ForStmt.class, cu.findFirst(ForStmt.class).orElseThrow());
        List<Statement> body = cu.findFirst(BlockStmt.class).orElseThrow().getStatements();
        assertEquals("int i = 0;", body.get(2).toString());
        WhileStmt loop = body.get(3).asWhileStmt();
        assertEquals("i < values.length", loop.getCondition().toString());
        List<Statement> loopBody = loop.getBody().asBlockStmt().getStatements();
        assertEquals("i++;", loopBody.get(loopBody.size() - 1).toString());
        assertEquals("return sum;", body.get(4).toString());
        assertTrue(cu.findAll(ForStmt.class).isEmpty());
    }

    @Test
    void blockEndsWithTimestampDeclaration() throws Exception {
        CompilationUnit cu = parse(SUM);
        BlockStmt block = cu.findFirst(BlockStmt.class).orElseThrow();
        apply("insertUnusedStatement", BlockStmt.class, block);
        Statement last = block.getStatements().getLast().orElseThrow();
        assertTrue(last.toString().matches("String timestamp = \"\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\";"),
            last.toString());
    }

    @Test
    void renamedLocalVariableKeepsOneNameAtDeclarationAndUse() throws Exception {
        String code = "class A { int f() { int count = 1; return count; } }";
        // Two of four augmentations run each time: repeat until the renaming was one of them
        String renamed = code;
        for (int tries = 0; renamed.contains("count") && tries < 200; tries++) {
            renamed = JavaCodeAugmentation.augmentJavaCode(code);
        }
        CompilationUnit cu = parse(renamed);
        VariableDeclarator declared = cu.findFirst(VariableDeclarator.class,
            v -> v.getInitializer().filter(IntegerLiteralExpr.class::isInstance).isPresent()).orElseThrow();
        NameExpr used = cu.findFirst(ReturnStmt.class).orElseThrow().getExpression().orElseThrow().asNameExpr();
        assertTrue(declared.getNameAsString().matches("[a-e]"), renamed);
        assertEquals(declared.getNameAsString(), used.getNameAsString());
    }

    @Test
    void swapKeepsEveryStatementInItsBlock() throws Exception {
        CompilationUnit cu = parse("class A { void f(int n) { int s = 0; for (int i = 0; i < n; i++) { s += i; } } }");
        BlockStmt block = cu.findFirst(BlockStmt.class).orElseThrow();
        List<Statement> before = new ArrayList<>(block.getStatements());
        // i and j are drawn at random: repeat until the two statements changed places
        for (int tries = 0; block.getStatement(0).isExpressionStmt() && tries < 200; tries++) {
            apply("swapStatements", BlockStmt.class, block);
        }
        assertTrue(block.getStatement(0).isForStmt());
        assertEquals(before.size(), block.getStatements().size());
        assertTrue(block.getStatements().containsAll(before));
        block.getStatements().forEach(s -> assertSame(block, s.getParentNode().orElseThrow()));
        assertEquals(1, cu.findAll(ForStmt.class).size());
    }
}
