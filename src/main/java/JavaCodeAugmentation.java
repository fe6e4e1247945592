import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.expr.TypePatternExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithBody;
import com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ContinueStmt;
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
import java.util.Optional;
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
        // A declaration after a jump statement, such as a return, would be unreachable: the jump
        // is taken out and put back after it.
        Optional<Statement> jump = blockStmt.getStatements().getLast().filter(JavaCodeAugmentation::leavesBlock);
        jump.ifPresent(Node::remove);
        // Running this on every block can declare timestamp twice in nested scopes, which Java
        // rejects.
        blockStmt.addStatement(new ExpressionStmt(declaration));
        jump.ifPresent(blockStmt::addStatement);
    }

    // True for a jump statement, after which nothing in its block can be reached
    private static boolean leavesBlock(Statement statement) {
        return statement.isReturnStmt() || statement.isThrowStmt() || statement.isBreakStmt()
            || statement.isContinueStmt() || statement.isYieldStmt();
    }

    // Names of the variables and fields that a statement declares, reads or writes
    private static Set<String> variableNames(Statement statement) {
        return statement.findAll(Node.class, node -> node instanceof NameExpr || node instanceof FieldAccessExpr
                || node instanceof VariableDeclarator).stream()
            .map(node -> ((NodeWithSimpleName<?>) node).getNameAsString())
            .collect(Collectors.toSet());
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
            // Every NameExpr whose text matches a key is renamed. The keys leave out fields, parameters and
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
            // Each of the two passes the statements between them: none moves when either shares a
            // variable with another statement in that range, or when the later one is a jump
            // statement, as the statements after it would be unreachable.
            int low = Math.min(i, j);
            int high = Math.max(i, j);
            if (leavesBlock(statements.get(high))) {
                return;
            }
            Set<String> first = variableNames(statements.get(low));
            Set<String> last = variableNames(statements.get(high));
            for (int k = low + 1; k <= high; k++) {
                Set<String> names = variableNames(statements.get(k));
                if (!Collections.disjoint(first, names) || k < high && !Collections.disjoint(last, names)) {
                    return;
                }
            }
            if (i != j) {
                Collections.swap(statements, i, j);
                // NodeList.set clears the parent of the node it replaces, which the swap had
                // already moved to j: give it back its block.
                statements.get(j).setParentNode(block);
            }
        }
    }

    // Convert a for loop to a while loop
    private static void transformForLoopToWhile(ForStmt forStmt) {
        // The initializers, if any, go first in a block of their own that will hold the while
        // loop, so that the variables they declare stay out of the statements after the loop.
        BlockStmt scope = new BlockStmt();
        forStmt.getInitialization().forEach(scope::addStatement);
        // A for loop without a condition runs until its body leaves it.
        Expression condition = forStmt.getCompare().orElse(new BooleanLiteralExpr(true));
        WhileStmt whileStmt = new WhileStmt();
        whileStmt.setCondition(condition);
        BlockStmt whileBody = new BlockStmt();
        // asBlockStmt throws when the loop body is a single statement without braces.
        if (!forStmt.getBody().isBlockStmt()) {
            forStmt.setBody(new BlockStmt(new NodeList<>(forStmt.getBody())));
        }
        whileBody.getStatements().addAll(forStmt.getBody().asBlockStmt().getStatements());
        // The update goes last, so a continue in the body skips it in the while loop, unlike in
        // the original for loop.
        forStmt.getUpdate().forEach(whileBody::addStatement); // Add the update statements
        whileStmt.setBody(whileBody);
        Node parentNode = forStmt.getParentNode().orElseThrow();
        // When the loop is not a direct child of a block, such as the body of an if without
        // braces, nothing is replaced.
        if (parentNode instanceof BlockStmt) {
            BlockStmt parentBlock = (BlockStmt) parentNode;
            int index = parentBlock.getStatements().indexOf(forStmt);
            // Since a continue of the for loop ran the update, each continue of this loop gets a
            // copy of the update before it, in a block of their own where it is not in one.
            whileBody.findAll(ContinueStmt.class, continueStmt -> continueStmt.getLabel().isEmpty()
                    && continueStmt.findAncestor(Statement.class, loop -> loop instanceof NodeWithBody).orElse(null) == whileStmt)
                .forEach(continueStmt -> {
                    BlockStmt updates = new BlockStmt();
                    forStmt.getUpdate().forEach(expression -> updates.addStatement(expression.clone()));
                    if (continueStmt.getParentNode().orElseThrow() instanceof BlockStmt block) {
                        block.getStatements().addAll(block.getStatements().indexOf(continueStmt), updates.getStatements());
                    } else {
                        continueStmt.replace(updates.addStatement(continueStmt.clone()));
                    }
                });
            // The block with the initializers and the while loop takes the loop's place.
            scope.addStatement(whileStmt);
            parentBlock.setStatement(index, scope);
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
            // A name that is also a parameter, pattern variable or field keeps it, as the renamer
            // would rename the uses of both.
            Set<String> otherNames = cu.findAll(Node.class, node -> node instanceof Parameter || node instanceof TypePatternExpr
                    || node instanceof VariableDeclarator && !(node.getParentNode().orElseThrow() instanceof VariableDeclarationExpr))
                .stream().map(node -> ((NodeWithSimpleName<?>) node).getNameAsString()).collect(Collectors.toSet());
            Set<String> varNames = variables.stream()
                .flatMap(v -> v.getVariables().stream())
                .map(v -> v.getNameAsString())
                .filter(name -> !otherNames.contains(name))
                .collect(Collectors.toSet());

            Map<String, String> variableMapping = new HashMap<>();
            List<String> newVarNames = Arrays.asList("a", "b", "c", "d", "e");  // Add more if needed
            Random random = new Random();
            // Names are drawn without replacement from the letters that the file does not use yet, so
            // no two variables share one; those left when the letters run out keep their names.
            Set<String> usedNames = cu.findAll(SimpleName.class).stream().map(SimpleName::getIdentifier).collect(Collectors.toSet());
            newVarNames = new ArrayList<>(newVarNames);
            newVarNames.removeAll(usedNames);
            for (String oldName : varNames) {
                if (newVarNames.isEmpty()) {
                    break;
                }
                String newName = newVarNames.get(random.nextInt(newVarNames.size()));
                variableMapping.put(oldName, newName);
                newVarNames.remove(newName);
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
