/*
 * Tests JavaCodeAugmentation through its public entry points and, by reflection, through its
 * private static rewriting steps: turning for loops into while loops, inserting a timestamp
 * declaration, renaming locals and swapping statements. Helpers parse source with JavaParser,
 * compile output with the system Java compiler in a temporary directory, and invoke a private step
 * by name. Steps that draw random choices are run in bounded retry loops, and the tests check only
 * the runs where a change happened.
 */
import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ForStmt;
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
import javax.tools.ToolProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JavaCodeAugmentationTest {

    /**
     * A for loop that updates two locals, followed by a return, gives the loop rewrite, the
     * insertion before a return and the renaming something to act on.
     */
    private static final String SUM = "class Sum { int total(int[] values) { int sum = 0; int count = 0;"
        + " for (int i = 0; i < values.length; i++) { sum += values[i]; count++; } return sum; } }";

    private static CompilationUnit parse(String code) {
        // When parsing fails the result is empty, so orElseThrow throws NoSuchElementException
        // instead of returning a partial tree.
        return new JavaParser().parse(code).getResult().orElseThrow();
    }

    private static boolean compiles(Path dir, String code) throws Exception {
        Path file = dir.resolve("A.java");
        Files.writeString(file, code);
        // Null streams make the compiler use the standard console streams. Class files go into dir
        // through -d, and a result of 0 means compilation succeeded.
        return ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), file.toString()) == 0;
    }

    // Runs one of the program's private augmentation steps on a node
    private static void apply(String step, Class<?> type, Object node) throws Exception {
        // getDeclaredMethod finds private methods whose single parameter type matches exactly, and
        // the null receiver in invoke requires the step to be static.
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
        // Output is captured with autoflush, and the finally block restores the console even if
        // main throws.
        System.setOut(new PrintStream(out, true));
        try {
            JavaCodeAugmentation.main(new String[] {file.toString()});
        } finally {
            System.setOut(console);
        }
        String printed = out.toString().strip();
        // Both sides are reparsed and printed again so that spacing differences cancel out, which
        // means the inequality can only come from a changed tree.
        assertNotEquals(parse(SUM).toString().strip(), parse(printed).toString().strip());
    }

    @Test
    void sourceTheParserCannotReadThrows() {
        // The string literal is never closed, so the parser cannot produce a compilation unit.
        assertThrows(NoSuchElementException.class,
            () -> JavaCodeAugmentation.augmentJavaCode("class A { String s = \"open; }"));
    }

    @Test
    void forLoopBecomesInitializerThenWhileLoopEndingWithUpdate() throws Exception {
        CompilationUnit cu = parse(SUM);
        apply("transformForLoopToWhile", ForStmt.class, cu.findFirst(ForStmt.class).orElseThrow());
        List<Statement> body = cu.findFirst(BlockStmt.class).orElseThrow().getStatements();
        // The initializer's variable is kept in a block with the loop, as in the for loop
        List<Statement> scope = body.get(2).asBlockStmt().getStatements();
        assertEquals("int i = 0;", scope.get(0).toString());
        WhileStmt loop = scope.get(1).asWhileStmt();
        assertEquals("i < values.length", loop.getCondition().toString());
        List<Statement> loopBody = loop.getBody().asBlockStmt().getStatements();
        assertEquals("i++;", loopBody.get(loopBody.size() - 1).toString());
        assertEquals("return sum;", body.get(3).toString());
        assertTrue(cu.findAll(ForStmt.class).isEmpty());
    }

    @Test
    void forLoopWithoutSectionsOrBracesOrWithContinueStillBecomesWhileLoop() throws Exception {
        CompilationUnit cu = parse("class A { void f(int n) { for (;;) if (n-- < 0) break;"
            + " for (int i = 0; ok(i); i++, n--) { if (i == n) continue; if (i > n) { continue; } g(); } } }");
        for (ForStmt loop : cu.findAll(ForStmt.class)) {
            apply("transformForLoopToWhile", ForStmt.class, loop);
        }
        // Whitespace is collapsed before comparing. An empty condition becomes true, a body
        // without braces is wrapped in a block, and both updates are copied in order before each
        // continue, whether or not it is in braces, as well as at the end of the body.
        assertEquals("{ { while (true) { if (n-- < 0) break; } } { int i = 0; while (ok(i)) {"
            + " if (i == n) { i++; n--; continue; } if (i > n) { i++; n--; continue; } g(); i++; n--; } } }",
            cu.findFirst(BlockStmt.class).orElseThrow().toString().replaceAll("\\s+", " "));
    }

    @Test
    void blockEndsWithTimestampDeclarationBeforeAnyReturn() throws Exception {
        CompilationUnit cu = parse(SUM);
        // findAll walks the tree in order, so the method body comes first and the loop body
        // second.
        for (BlockStmt block : cu.findAll(BlockStmt.class)) {
            apply("insertUnusedStatement", BlockStmt.class, block);
        }
        List<Statement> method = cu.findAll(BlockStmt.class).get(0).getStatements();
        List<Statement> loop = cu.findAll(BlockStmt.class).get(1).getStatements();
        assertEquals("return sum;", method.get(method.size() - 1).toString());
        // In the method block the declaration sits just before the return, while in the loop block
        // it is the last statement.
        for (Statement declaration : List.of(method.get(method.size() - 2), loop.get(loop.size() - 1))) {
            assertTrue(declaration.toString().matches("String timestamp = \"\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\";"),
                declaration.toString());
        }
    }

    @Test
    void renamedLocalVariablesGetOwnNamesAndStillCompile(@TempDir Path dir) throws Exception {
        // The parameter n and the field total share their names with locals of g
        String code = "class A { int total; int f(int n) { int count = n; int x = 1; int y = 2; return count + x + y + total; }"
            + " int g() { int n = 0; int total = n; return total; } }";
        // Two of four augmentations run each time: check the runs that renamed count
        int renamed = 0;
        for (int tries = 0; tries < 40; tries++) {
            String out = JavaCodeAugmentation.augmentJavaCode(code);
            // If count is missing the variable was renamed. A one-letter name from a to e assigned
            // from n, together with a successful compile, shows the new name clashes with neither
            // the parameter n nor the field total.
            if (!out.contains("count")) {
                renamed++;
                assertTrue(out.matches("(?s).*int [a-e] = n;.*") && compiles(dir, out), out);
            }
        }
        // This guards against every one of the 40 runs skipping the rename, which would let the
        // test pass without checking anything.
        assertTrue(renamed > 0);
    }

    @Test
    void swapKeepsEveryStatementInItsBlock() throws Exception {
        CompilationUnit cu = parse("class A { void f(int n) { int s = 0; for (int i = 0; i < n; i++) { g(i); } }"
            + " void h(int t) { t++; g(t); return; } }");
        BlockStmt block = cu.findFirst(BlockStmt.class).orElseThrow();
        List<Statement> before = new ArrayList<>(block.getStatements());
        // i and j are drawn at random: repeat until the two statements changed places
        for (int tries = 0; block.getStatement(0).isExpressionStmt() && tries < 200; tries++) {
            apply("swapStatements", BlockStmt.class, block);
        }
        // The block holds only the declaration and the for loop, so the loop coming first means
        // the two swapped places.
        assertTrue(block.getStatement(0).isForStmt());
        assertEquals(before.size(), block.getStatements().size());
        assertTrue(block.getStatements().containsAll(before));
        // Each statement must have its parent set to the block, which shows the swap moved nodes
        // within the block rather than leaving them detached.
        block.getStatements().forEach(s -> assertSame(block, s.getParentNode().orElseThrow()));
        assertEquals(1, cu.findAll(ForStmt.class).size());
        // Statements that share a variable stay in order, and a return stays last
        BlockStmt dependent = cu.findAll(BlockStmt.class).get(2);
        String order = dependent.toString();
        for (int tries = 0; dependent.toString().equals(order) && tries < 100; tries++) {
            apply("swapStatements", BlockStmt.class, dependent);
        }
        assertEquals(order, dependent.toString());
    }
}
