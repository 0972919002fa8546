/*
 * Does money arithmetic with half-up rounding.
 */
package cn.net.ixrenex.maths;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class FinanceTools {

    /**
     * 金额=单价×数量，保留2位
     */
    public static BigDecimal calcAmount(BigDecimal price,BigDecimal num){
        // For example, 1.005 × 3 = 3.015, which rounds to 3.02.
        return price.multiply(num).setScale(2,RoundingMode.HALF_UP);
    }

    /**
     * 单价=金额÷数量，保留6位；数量为0时单价为0
     */
    public static BigDecimal calcPrice(BigDecimal amount,BigDecimal num){
        // compareTo ignores scale, so 0.00 also counts as zero, which avoids a division error.
        if(num.compareTo(BigDecimal.ZERO)==0){
            return BigDecimal.ZERO;
        }
        // For example, 10 ÷ 3 gives 3.333333.
        return amount.divide(num,6,RoundingMode.HALF_UP);
    }
}
