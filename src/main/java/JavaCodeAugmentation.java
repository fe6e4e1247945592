import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.WhileStmt;
import com.github.javaparser.ast.visitor.ModifierVisitor;
import com.github.javaparser.ast.visitor.Visitable;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

public class JavaCodeAugmentation {

    // Append an unused timestamp variable declaration to the end of the block
    private static void insertUnusedStatement(BlockStmt blockStmt) {
        // The literal records the wall-clock time of the run, so output differs between runs even
        // on the same input.
        String timestamp = LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        VariableDeclarator variable = new VariableDeclarator();
        variable.setType("String");
        variable.setName("timestamp");
        variable.setInitializer(new StringLiteralExpr(timestamp));
        VariableDeclarationExpr declaration = new VariableDeclarationExpr(variable);
        // Running this on every block can declare timestamp twice in nested scopes, which Java
        // rejects.
        blockStmt.addStatement(new ExpressionStmt(declaration));
    }

    // Variable renaming logic using ModifierVisitor
    private static class VariableRenamer extends ModifierVisitor<Void> {
        private final Map<String, String> variableMapping;

        public VariableRenamer(Map<String, String> variableMapping) {
            this.variableMapping = variableMapping;
        }

        @Override
        public Visitable visit(VariableDeclarationExpr n, Void arg) {
            n.getVariables().forEach(decl -> {
                String oldName = decl.getNameAsString();
                if (variableMapping.containsKey(oldName)) {
                    decl.setName(variableMapping.get(oldName));
                }
            });
            return super.visit(n, arg);
        }

        @Override
        public Visitable visit(NameExpr n, Void arg) {
            String oldName = n.getNameAsString();
            // Every NameExpr whose text matches a key is renamed, including fields, parameters and
            // other names that were never declared as local variables.
            if (variableMapping.containsKey(oldName)) {
                n.setName(variableMapping.get(oldName));
            }
            return super.visit(n, arg);
        }
    }

    // Swap the order of two statements within a block
    private static void swapStatements(BlockStmt block) {
        List<Statement> statements = block.getStatements();
        if (statements.size() > 1) {
            Random random = new Random();
            // i and j are drawn independently, so when they are equal the block is left unchanged.
            int i = random.nextInt(statements.size());
            int j = random.nextInt(statements.size());
            if (i != j) {
                Collections.swap(statements, i, j);
                // NodeList.set clears the parent of the node it replaces, which the swap had
                // already moved to j: give it back its block.
                statements.get(j).setParentNode(block);
            }
        }
    }

    // Convert a for loop to a while loop (only the first initialization and update are used)
    private static void transformForLoopToWhile(ForStmt forStmt) {
        // get(0) throws IndexOutOfBoundsException when the for loop has no initializer or no
        // update, and any further initializers or updates are dropped.
        Statement initialization = new ExpressionStmt(forStmt.getInitialization().get(0));
        ExpressionStmt update = new ExpressionStmt(forStmt.getUpdate().get(0));
        // The cast throws ClassCastException if the loop condition is not a binary expression, and
        // orElseThrow throws if the condition is absent.
        BinaryExpr condition = (BinaryExpr) forStmt.getCompare().orElseThrow();
        WhileStmt whileStmt = new WhileStmt();
        whileStmt.setCondition(condition);
        BlockStmt whileBody = new BlockStmt();
        // asBlockStmt throws when the loop body is a single statement without braces.
        whileBody.getStatements().addAll(forStmt.getBody().asBlockStmt().getStatements());
        // The update goes last, so a continue in the body skips it in the while loop, unlike in
        // the original for loop.
        whileBody.addStatement(update); // Add the update statement
        whileStmt.setBody(whileBody);
        Node parentNode = forStmt.getParentNode().orElseThrow();
        // When the loop is not a direct child of a block, such as the body of an if without
        // braces, nothing is replaced.
        if (parentNode instanceof BlockStmt) {
            BlockStmt parentBlock = (BlockStmt) parentNode;
            int index = parentBlock.getStatements().indexOf(forStmt);
            // The initializer is inserted at the loop's position first, which moves the for loop
            // to index + 1. Replacing that slot then swaps the loop itself.
            parentBlock.addStatement(index, initialization);
            parentBlock.setStatement(index + 1, whileStmt);
        }
    }

    // Randomly select and apply a transformation to a for loop
    private static void randomlyTransformForLoop(CompilationUnit cu) {
        List<ForStmt> forStmts = cu.findAll(ForStmt.class);
        if (!forStmts.isEmpty()) {
            Random random = new Random();
            ForStmt forStmt = forStmts.get(random.nextInt(forStmts.size()));
            transformForLoopToWhile(forStmt);
        }
    }

    private static void randomlyApplyAugmentations(CompilationUnit cu) {
        List<Runnable> augmentations = new ArrayList<>();

        augmentations.add(() -> cu.findAll(BlockStmt.class).forEach(JavaCodeAugmentation::swapStatements));
        augmentations.add(() -> randomlyTransformForLoop(cu));
        augmentations.add(() -> cu.findAll(BlockStmt.class).forEach(JavaCodeAugmentation::insertUnusedStatement));

        // Inline variable renaming logic here
        augmentations.add(() -> {
            List<VariableDeclarationExpr> variables = cu.findAll(VariableDeclarationExpr.class);
            Set<String> varNames = variables.stream()
                .flatMap(v -> v.getVariables().stream())
                .map(v -> v.getNameAsString())
                .collect(Collectors.toSet());

            Map<String, String> variableMapping = new HashMap<>();
            List<String> newVarNames = Arrays.asList("a", "b", "c", "d", "e");  // Add more if needed
            Random random = new Random();
            // Names are drawn with replacement from five letters, so two distinct variables can
            // map to the same new name, and a name may also map to itself.
            for (String oldName : varNames) {
                String newName = newVarNames.get(random.nextInt(newVarNames.size()));
                variableMapping.put(oldName, newName);
            }

            cu.accept(new VariableRenamer(variableMapping), null);
        });

        Collections.shuffle(augmentations);

        // Only the first two entries of the shuffled list run, so each call applies exactly two of
        // the four augmentations, in random order and without repeats.
        augmentations.get(0).run();
        augmentations.get(1).run();
    }

    public static String augmentJavaCode(String code) throws Exception {
        JavaParser parser = new JavaParser();
        // orElseThrow throws when the parser yields no result, such as on a syntax error.
        CompilationUnit cu = parser.parse(code).getResult().orElseThrow();

        // Randomly apply augmentations
        randomlyApplyAugmentations(cu);

        return cu.toString();
    }

    public static void main(String[] args) throws Exception {
        String inputFile = args[0];
        // The file is decoded with the platform default charset.
        String code = new String(Files.readAllBytes(Paths.get(inputFile)));
        String newCode = augmentJavaCode(code);
        System.out.println(newCode);
    }
}
